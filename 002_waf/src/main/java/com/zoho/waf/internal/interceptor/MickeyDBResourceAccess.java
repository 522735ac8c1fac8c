package com.zoho.waf.internal.interceptor;

import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * A table access seen by the Mickey persistence interceptor. The framework's operation codes are
 * not mapped onto the create/read/update/delete flags; they are kept and sent as they are.
 */
public class MickeyDBResourceAccess extends DBResourceAccess {

	public static final String OPERATION_TYPES = "OPERATION_TYPES";

	private final Set<Integer> operationTypes = new TreeSet<>();

	public MickeyDBResourceAccess(String tableName, int operationType) {
		super(new DBResource(tableName), false, false, false, false);
		operationTypes.add(operationType);
	}

	@Override
	protected synchronized void merge(DBResourceAccess other) {
		super.merge(other);
		if (other instanceof MickeyDBResourceAccess) {
			operationTypes.addAll(((MickeyDBResourceAccess) other).operationTypes);
		}
	}

	@Override
	public synchronized DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(OPERATION_TYPES, new ArrayList<>(operationTypes));
		return data;
	}
}
