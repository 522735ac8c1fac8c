/*
 * Infers a typed value from an arbitrary object and names its TYPE. getTypeObject turns a String
 * into the narrowest matching object, trying whole numbers, then decimals, booleans, IPv4
 * addresses and JSON text in that order; it also narrows Long and Integer inputs, and other
 * objects pass through. objectToType then maps the resulting object's class to a TYPE constant,
 * falling back to STRING. getType chains the two.
 */
package com.zoho.waf.core.util;

import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to identify the data-type for the given value.
 */
public class TypeDiscovery 
{
	private static final Logger LOGGER = Logger.getLogger(TypeDiscovery.class.getName());

	/**
	 * Patterns are applied with matches(), so the whole string must fit. DOUBLE needs digits on
	 * both sides of the point and accepts no exponent: "1.5" matches, but ".5", "1." and "1e5" do
	 * not.
	 */
	private static final Pattern DOUBLE_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+(\\.[0-9]+)?");
	
    private static final Pattern LONG_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+");
    
    private static final Pattern SPACE_PATTERN = Pattern.compile("[\\s]+");
    
    /**
     * Case-sensitive, so "TRUE" falls through and stays a String.
     */
    private static final Pattern BOOLEAN_PATTERN = Pattern.compile("true|false");
    
    private static final String EMPTY_PATTERN = "";
    
    public static TypeDefinition.TYPE getType(Object value)
    {
    	return objectToType(getTypeObject(value));
    }   
    
    public static Object getTypeObject(Object value)
    {
        if(value instanceof String)
        {
            String valueAsString = value.toString();
            
            if(EMPTY_PATTERN.equals(valueAsString))
            {
                return valueAsString;
            }
            
            // Whitespace-only input is returned untouched, before trim could strip it.
            if(checkPattern(SPACE_PATTERN, valueAsString))
            {
                return valueAsString;
            }
            
            valueAsString = valueAsString.trim();
            
            // Whole numbers also match DOUBLE_PATTERN, so this check must come first to keep "42"
            // integral; getNumericTypeObject turns it into a Short.
            if(checkPattern(LONG_PATTERN, valueAsString))
            {
                try
                {
                	long longValue = Long.parseLong(valueAsString);
                	return getNumericTypeObject(longValue);
                }
                catch (NumberFormatException nfe)
                {
                	// Digit runs beyond long range, e.g. twenty nines, match the pattern but fail
                	// parseLong. The original untrimmed value is returned, so its type is STRING.
                	return value;
                }
            }
            else if(checkPattern(DOUBLE_PATTERN, valueAsString))
            {
                try
                {
                	double doubleValue = Double.parseDouble(valueAsString);
                	// Values whose magnitude is below Float.MAX_VALUE are narrowed to float, which
                	// can lose precision. Larger magnitudes stay Double.
                	if(Math.abs(doubleValue)<Float.MAX_VALUE)
                	{
                		return  (float)doubleValue;
                	}
                	return Double.parseDouble(valueAsString);
                }
                catch (NumberFormatException nfe)
                {
                	return value;
                }
            }
            else if(checkPattern(BOOLEAN_PATTERN, valueAsString))
            {
                return Boolean.parseBoolean(valueAsString);
            }
            else 
            {
				// Text that matched nothing above is tried as an IPv4 address, then as JSON. On a
				// JSON parse error, or when nothing matches, the original value comes back
				// unchanged.
				if(WAFCommonUtil.isValidInet4Address(valueAsString))
				{
            		return new IP(valueAsString);
            	}
				
            	valueAsString = valueAsString.trim();
            	
                if(WAFCommonUtil.isJSONObjectFormat(valueAsString))
                {
                    try 
                    {
						return new JSONObject(valueAsString);
					} 
                    catch (JSONException e) 
                    {
						return value;
					}
                }
                else if(WAFCommonUtil.isJSONArrayFormat(valueAsString))
                {
                    try
                    {
						return new JSONArray(valueAsString);
					} 
                    catch (JSONException e) 
                    {
                    	return value;
					}
                }
                
            }
        }
        else if(value instanceof Long)
        {
            // Long and Integer inputs are narrowed the same way as parsed text.
            return getNumericTypeObject((Long)value);
        }
        else if(value instanceof Integer)
        {
            return getNumericTypeObject((Integer)value);
        }
        
        // Any other object, including null, is returned as is; objectToType maps null to STRING.
        return value;
    }
    
    
    /**
     * Convert the given object to TYPE.
     * 
     * @param value - Object
     * 
     * @return TYPE
     */
    public static TypeDefinition.TYPE objectToType(Object value)
    {
    	TypeDefinition.TYPE type = TypeDefinition.TYPE.STRING;
    	
        // TypeDefinition is checked first, so objects that implement it report their own TYPE.
        if(value instanceof TypeDefinition)
        {
            type = ((TypeDefinition)value).getType();
        }
        else if(value instanceof String)
        {
            type = TypeDefinition.TYPE.STRING;
        }
        else if(value instanceof Collection)
        {
            type = TypeDefinition.TYPE.COLLECTION;
        }
        else if(value instanceof Map)
        {
            type = TypeDefinition.TYPE.MAP;
        }
        else if(value instanceof String[])
        {
            type = TypeDefinition.TYPE.ARRAY;
        }
        else if(value instanceof JSONObject)
        {
            type = TypeDefinition.TYPE.JSONOBJECT;
        }
        else if(value instanceof JSONArray)
        {
            type = TypeDefinition.TYPE.JSONARRAY;
        }
        else if(value instanceof Short)
        {
            type = TypeDefinition.TYPE.SHORT;
        }
        else if(value instanceof Integer)
        {
        	type = TypeDefinition.TYPE.INT;
        }
        else if(value instanceof Long)
        {
            type = TypeDefinition.TYPE.LONG;
        }
        else if(value instanceof Float)
        {
            type = TypeDefinition.TYPE.FLOAT;
        }
        else if(value instanceof Double)
        {
            type = TypeDefinition.TYPE.DOUBLE;
        }
        else if(value instanceof Boolean)
        {
            type = TypeDefinition.TYPE.BOOLEAN;
        }
        else if(value instanceof IP)
        {
        	type = TypeDefinition.TYPE.IP;
        }
        
        // Objects of any other class, e.g. a Character, keep the STRING default.
        return type;
    }
    
    /**
     * Identify the Type of the Given Number and return Number Object.
     * If the number is out of integer range return Long Object.
     * 
     * @param longValue
     * 
     * @return Long or Integer or Short
     */
    public static Object getNumericTypeObject(long longValue)
    {
    	// Values inside int range go on to the int overload, so 70000 becomes an Integer and 12 a
    	// Short, while 3000000000 stays a Long.
    	if(longValue<=Integer.MAX_VALUE && longValue>=Integer.MIN_VALUE)
    	{
    		return getNumericTypeObject((int) longValue);
    	}
    	return longValue;
    }
    
    /**
     *  Identify the Type of the given Number and return the Number Object.
     * 
     * @param integerValue
     * 
     * @return Short or Integer
     */
	public static Number getNumericTypeObject(int integerValue) 
	{
		// Short range is -32768 to 32767, so 32767 returns a Short and 32768 an Integer.
		if(integerValue<=Short.MAX_VALUE && integerValue>=Short.MIN_VALUE)
		{
			return (short) integerValue;
		}
		return integerValue;
	}
    
    private static boolean checkPattern(Pattern pattern, String input)
    {
        return pattern.matcher(input).matches();
    }
    
    public static void main(String[] args) 
    {
		String input = "214748364700";
    }
}
