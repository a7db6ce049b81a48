/*
 * Receives the result of loading firmware update infos for an automatic check. A non-empty list is
 * stored on the runnable's Ugi with the reader's internal id, and a firmware check starts. A null
 * or empty list pushes the next load back. Either way the loading flag is cleared before the
 * automatic-check condition is signalled.
 */
package com.nordalio.api;

import java.util.ArrayList;
import java.util.Date;

class AutomaticCheckCallback implements Ugi.LoadUpdatesFromChannelCompletion
{
	final private Ugi.AutomaticCheckRunnable outer;
	
	AutomaticCheckCallback(Ugi.AutomaticCheckRunnable outer)
	{
		this.outer = outer;
	}
	
	@Override
	public void exec(
					ArrayList<UgiFirmwareUpdateInfo> infos
					)
	{
		if (infos != null && infos.size() > 0)
		{
			outer.ugi.automaticCheckInfos = infos;
			outer.ugi.automaticCheckInternalId = Jni.GetReaderInternalId();
			outer.ugi.doFirmwareGrokkerCheck();
		}
		else
			// nothing loaded: retry in five minutes
			outer.ugi.automaticCheckNextLoad = new Date(System.currentTimeMillis() + 1000 * 60 * 5);
		outer.ugi.automaticCheckLoading = false;

		outer.ugi.automaticCheckLock.lock();
		// The flag was cleared above, so a thread woken by this signal sees loading as finished.
		outer.ugi.automaticCheckCondition.signal();
		outer.ugi.automaticCheckLock.unlock();
	}
}
