package com.zoho.waf.util.format;

import com.zoho.waf.util.error.GeneralException;

import java.util.Iterator;

/**
 * Walks every key of the input and writes into an output created by getOutput. Subclasses supply
 * the empty output instance and the conversion of each child.
 */
public abstract class DataFormatConverter
{
	/**
	 * Input data to process
	 */
	private DataFormat input;

	/**
	 * Output data to store
	 */
	private DataFormat output;

	public DataFormatConverter()
	{
	}

	public DataFormatConverter(DataFormat input)
	{
		this.input = input;
	}

	public void setInput(DataFormat input)
	{
		this.input = input;
	}

	public DataFormat getInput()
	{
		return input;
	}

	/*
	 * Processes a plain key/value attribute
	 */
	protected void processKey(String key) throws GeneralException
	{
		/*
		 * <key, value>
		 */
		Object value = input.get(key);

		/*
		 * Attribute output
		 */
		putAttribute(key, value);
	}

	/**
	 * Puts the attribute value corresponding to given key
	 * 
	 * @param key
	 * @param value
	 */
	protected void putAttribute(String key, Object value)
	{
		// output is only set by getOutput, so transform has to run through getOutput for this to
		// have a target.
		output.put(key, value);
	}

	/**
	 * Process child elements(Recursive elements) for given format at given key
	 * 
	 * <pre>
	 * For the given key, takes the attribute value -> try to recursively 
	 * convert that value into output instance -> set corresponding new 
	 * output object to parent format
	 * </pre>
	 * 
	 * @param key
	 * @param format
	 * @throws GeneralException
	 */
	protected void processInputChild(String key, DataFormat format) throws GeneralException
	{
		Object object = getOutputFormat(key, format);
		// putChild may be called repeatedly for one key. In JSONDataFormat each call appends to an
		// array under that key.
		output.putChild(key, object);
	}

	/**
	 * Process child elements as iterator(Recursive elements)
	 * 
	 * <pre>
	 * For the given key, takes the attribute value -> try to iterate it -> 
	 * get child output data structure -> try to recursively convert that 
	 * value into output instance -> set corresponding new output object to 
	 * parent format
	 * </pre>
	 * 
	 * @param key
	 * @param iterator
	 * @throws GeneralException
	 */
	protected void processInputChildIterator(String key, DataFormatIterator iterator)
			throws GeneralException
	{
		// Null means the key has no children, and nothing is written.
		if(iterator == null)
		{
			return;
		}
		while(iterator.hasNext())
		{
			processInputChild(key, iterator.next());
		}
	}

	/**
	 * Performed transfermation from input to output.
	 * @throws GeneralException
	 */
	public void transform() throws GeneralException
	{
		/*
		 * Retrieve all keys in DataFormat
		 */
		Iterator<String> keys = input.keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			Object value = input.get(key);

			/*
			 * Attribute/Child check and process accordingly.
			 */
			if(input.isChild(value))
			{
				// Objects are tested before sequences. Anything else is copied as a plain
				// attribute.
				processInputChild(key, input.getChildFormat(key));
			}
			else if(input.isChildIterator(value))
			{
				processInputChildIterator(key, input.getAllChildFormatIterator(key));
			}
			else
			{
				processKey(key);
			}
		}
	}

	protected abstract DataFormat getNewOutputInstance() throws GeneralException;

	/**
	 * Get the corresponding output value.
	 * <p>
	 * The value can be retrieved from different transformation mechanism.
	 * </p>
	 * 
	 * @param key
	 * @param format
	 * @return
	 * @throws GeneralException
	 */
	protected abstract Object getOutputFormat(String key, DataFormat format)
			throws GeneralException;

	public DataFormat getOutput() throws GeneralException
	{
		/*
		 * Already tranformed
		 */
		if(output != null)
		{
			return output;
		}

		// Assigned before transform because putAttribute and putChild write into output.
		output = getNewOutputInstance();
		try
		{
			transform();
		}
		catch(GeneralException | RuntimeException e)
		{
			// A failed transform leaves no output, so a later call converts again.
			output = null;
			throw e;
		}

		return output;
	}
}
