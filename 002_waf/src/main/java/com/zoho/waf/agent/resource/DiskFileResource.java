package com.zoho.waf.agent.resource;

import com.zoho.waf.util.format.DataFormat;

import java.io.File;
import java.util.Objects;

/**
 * A file on the local disk, named by its path.
 */
public class DiskFileResource extends AppResource {

	public DiskFileResource(File file) {
		super(file.getPath(), RESOURCE_TYPE.FILE);
	}

	public DiskFileResource(DataFormat data) {
		super(data);
	}

	/**
	 * Unlike the base class, the path counts: each file is its own resource.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getName());
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(getName(), ((DiskFileResource) obj).getName());
	}
}
