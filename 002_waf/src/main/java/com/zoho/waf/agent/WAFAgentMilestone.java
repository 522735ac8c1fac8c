/*
 * Represents the agent's milestone package, identified by the fixed name WAFMilestone and a
 * version, with no checksum. The protected constructor takes the version from the manifests of the
 * loaded jars, and the public one reads VERSION from received data. Equality and the hash code
 * depend only on the version, so two milestones with equal versions, or both null, are equal.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentMilestone implements WAFPackage
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(WAFAgentMilestone.class.getName());
	
	public static final String WAF_MILESTONE_PACKAGE_NAME = "WAFMilestone";
	
	private String version;
	
	protected WAFAgentMilestone()
	{
		// Starts from the implementation version of the package that holds WAFAgentProxy; the
		// lookup below overrides it when that class can be loaded.
		this.version = WAFAgentProxy.class.getPackage().getImplementationVersion();

		//get version of IAM
		try
		{
			Class<?> cls = Class.forName("com.adventnet.iam.security.SecurityFilter");
			// Any Throwable here, such as the class being absent, keeps the earlier value. If the
			// class does load, its package version replaces the earlier one, even when it is null.
			this.version = cls.getPackage().getImplementationVersion();
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "Milestone initialization from \"com.adventnet.iam.security.SecurityFilter\" failed with exception: {0}", t.getMessage());
		}
	}
	
	public WAFAgentMilestone(DataFormat data)
	{
		this.version = data.getString("VERSION");
	}
	
	@Override
	public String getName()
	{
		return WAFAgentMilestone.WAF_MILESTONE_PACKAGE_NAME;
	}

	@Override
	public String getVersion()
	{
		return this.version;
	}

	@Override
	public String getChecksum()
	{
		return null;
	}

	@Override
	public int hashCode()
	{
		return HashUtil.hash(this.version);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		WAFAgentMilestone other = (WAFAgentMilestone) obj;
		if (this.version == null)
		{
			if (other.version != null)
			{
				return false;
			}
		}
		else if (!this.version.equals(other.version))
		{
			return false;
		}
		return true;
	}

	
	
}
