/*
 * Selects the concrete provider: each call returns a new MNMServiceProvider.
 */
package com.lanrinex.sgzclient.sp.core;

import com.lanrinex.sgzclient.sp.MNM.MNMServiceProvider;

public class SPConfig 
{
	static public ServiceProvider getServiceProviderInstance()
	{
        return new MNMServiceProvider();
	}
}
