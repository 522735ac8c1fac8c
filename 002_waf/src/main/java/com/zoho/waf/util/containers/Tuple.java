/*
 * Immutable pair whose fields are public and also read through accessors; equality needs the exact
 * same class, so a subclass instance never equals a plain Tuple.
 */
package com.zoho.waf.util.containers;

import com.zoho.waf.util.HashUtil;

import java.util.Objects;

/**
 * Two values held together, compared by value.
 */
public class Tuple<T1,T2>
{
	public final T1 t1;
	public final T2 t2;

	public Tuple(T1 t1, T2 t2)
	{
		this.t1 = t1;
		this.t2 = t2;
	}

	public T1 t1()
	{
		return t1;
	}

	public T2 t2()
	{
		return t2;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		Tuple<?,?> tuple = (Tuple<?,?>)o;
		return Objects.equals(t1, tuple.t1) && Objects.equals(t2, tuple.t2);
	}

	@Override
	public int hashCode()
	{
		return HashUtil.hashCode(t1, t2);
	}

	@Override
	public String toString()
	{
		// A null part prints as "null", so (1, null) gives "1 : null".
		return t1 + " : " + t2;
	}
}
