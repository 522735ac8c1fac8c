/*
 * Extends Tuple with a third value, t3. Two triplets are equal only when their runtime classes
 * match, Tuple's own equality holds and their t3 values are equal. The hash mixes Tuple's hash
 * with t3 through HashUtil.
 */
package com.zoho.waf.util.containers;

import com.zoho.waf.util.HashUtil;

import java.util.Objects;

public class Triplet<T1,T2,T3> extends Tuple<T1,T2>
{
	public final T3 t3;

	public Triplet(T1 t1, T2 t2, T3 t3)
	{
		super(t1, t2);
		this.t3 = t3;
	}

	public T3 t3()
	{
		return t3;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		// Comparing getClass rather than using instanceof means a Triplet never equals a plain
		// Tuple or a subclass instance, even when the shared values match.
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		if(!super.equals(o))
		{
			return false;
		}
		Triplet<?,?,?> triplet = (Triplet<?,?,?>)o;
		return Objects.equals(t3, triplet.t3);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zoho.waf.util.containers.Tuple#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return HashUtil.hashCode(super.hashCode(), t3);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zoho.waf.util.containers.Tuple#toString()
	 */
	@Override
	public String toString()
	{
		return t1 + " : " + t2 + " : " + t3;
	}
}
