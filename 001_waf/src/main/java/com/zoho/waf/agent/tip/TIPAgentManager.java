/*
 * Tracks which threat indicators are loaded, loads each one's data through BufferReaderManager,
 * and keeps one recurring data-fetch task on a single-thread scheduler. initialLoad always loads
 * the base TIP indicators first, then the CS and CERT-IN sets only if their flags were already
 * set, so setIsCSDataIncluded and setIsCertInDataIncluded must be called before it. Any indicators
 * added after the first group stop and restart the fetcher task. Lookups give a bitmap for three
 * IPv4 kinds and a BufferReader for the rest.
 */
package com.zoho.waf.agent.tip;

import com.zoho.waf.agent.WAFAgentScheduler;
import com.zoho.waf.agent.error.WAFAgentException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class TIPAgentManager {
	
	private static final Logger LOGGER = Logger.getLogger(TIPAgentManager.class.getName());
	private static final String DATA_FETCHER_TASK_NAME = "tipAgent";
	
	/**
	 * The fetcher below is the only task this class schedules on it.
	 */
	private static final WAFAgentScheduler AGENT_SCHEDULER = new WAFAgentScheduler(1);
	/**
	 * Adding the same indicator twice has no effect; getLoadedIndicators returns this same set,
	 * not a copy.
	 */
	private static final Set<Indicators> LOADED_INDICATORS = new HashSet<Indicators>();
	/**
	 * Built with a duration of six hours in milliseconds, 21,600,000; stopFetcher cancels it by
	 * this same task name.
	 */
	private static final TIPAgentDataFetcher TIP_AGENT_DATA_FETCHER = new TIPAgentDataFetcher(DATA_FETCHER_TASK_NAME, TimeUnit.HOURS.toMillis(6));
	/**
	 * Guards startFetcher so that the task is scheduled at most once until stopFetcher clears the
	 * flag.
	 */
	private static boolean isDataFetcherScheduled = false;
	private static boolean isDev = false;
	private static boolean isCSDataIncluded = false;
	private static boolean isCertInIncluded = false;
	
	public static String getDirectoryPath() {
		return TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH;
	}
	
	public static void setIsCSDataIncluded() {
		isCSDataIncluded = true;
	}
	
	public static void setIsCertInDataIncluded() {
		isCertInIncluded = true;
	}
	
	static void setDevURL() {
		isDev = true;
	}

	
	public static boolean isDev() {
		return isDev;
	}

	
	public static Set<Indicators> getLoadedIndicators() {
		return LOADED_INDICATORS;
	}
	
	/**
	 * The base group starts the fetcher; each optional group that follows then reschedules it
	 * once.
	 */
	static void initialLoad() throws TIPAgentException, WAFAgentException {
		initialLoad(Indicators.getTIPIndicators().toArray(new Indicators[] {}));
		if(isCSDataIncluded) {
			addIndicators(Indicators.getCSIndicators().toArray(new Indicators[] {}));
		}
		if(isCertInIncluded) {
			addIndicators(Indicators.getCertInIndicators().toArray(new Indicators[] {}));
		}
	}

	/**
	 * A file that fails to load is logged and skipped, so one bad indicator does not block the
	 * others. The indicator stays in the loaded set either way, and the fetcher is started even if
	 * every load failed.
	 */
	static void initialLoad(Indicators[] inds) throws WAFAgentException {
		for(Indicators ind: inds) {
			LOADED_INDICATORS.add(ind);
			try {
				setBufferReader(ind);
			} catch (TIPAgentException e) {
				LOGGER.log(Level.INFO, "Exception while Initialising {0} File, Message : {1} ", new Object[] {ind, e});
			}
		}
		startFetcher();
	}

	
	/**
	 * Handles each indicator as initialLoad does, but ends by stopping and restarting the fetcher
	 * instead of starting it only when idle.
	 */
	private static void addIndicators(Indicators[] inds) throws TIPAgentException, WAFAgentException {
		for(Indicators ind: inds) {
			LOADED_INDICATORS.add(ind);
			try {
				setBufferReader(ind);
			} catch (TIPAgentException e) {
				LOGGER.log(Level.INFO, "Exception while Initialising {0} File, Message : {1} ", new Object[] {ind, e});
			}
		}
		reScheduleFetcher();
	}
	
	
	/**
	 * Unlike the batch paths, a TIPAgentException from loading reaches the caller here, after the
	 * indicator is already in the set and the fetcher has been rescheduled.
	 */
	public static void addIndicator(Indicators ind) throws TIPAgentException, WAFAgentException {
		LOADED_INDICATORS.add(ind);
		reScheduleFetcher();
		setBufferReader(ind);
	}

	/**
	 * Calls the BufferReaderManager setter that matches the indicator's kind. An IOException is
	 * logged, not thrown, and a kind with no branch is only logged as invalid.
	 */
	public static void setBufferReader(Indicators ind) throws TIPAgentException {
		try {
			if(ind == Indicators.IPV4) {
				BufferReaderManager.setIPv4();
			}
			else if(ind == Indicators.CS_IPV4) {
				BufferReaderManager.setCsIPv4();
			}
			else if(ind == Indicators.CERT_IN_IPV4) {
				BufferReaderManager.setCertInIPv4();
			}
			else if(ind == Indicators.IPV6) {
				BufferReaderManager.setIPv6();
			}
			else if(ind == Indicators.CS_IPV6) {
				BufferReaderManager.setCsIPv6();
			}
			else if(ind == Indicators.CERT_IN_IPV6) {
				BufferReaderManager.setCertInIPv6();
			}
			else if(ind == Indicators.DOMAIN) {
				BufferReaderManager.setDomain();
			}
			else if(ind == Indicators.CS_DOMAIN) {
				BufferReaderManager.setCsDomain();
			}
			else if(ind == Indicators.CERT_IN_DOMAIN) {
				BufferReaderManager.setCertInDomain();
			}
			else if(ind == Indicators.URL) {
				BufferReaderManager.setUrl();
			}
			else if(ind == Indicators.CS_URL) {
				BufferReaderManager.setCsUrl();
			}
			else if(ind == Indicators.CERT_IN_URL) {
				BufferReaderManager.setCertInUrl();
			}
			else if(ind == Indicators.TOR_IPV6) {
				BufferReaderManager.setTorIPv6();
			} 
			else if(ind == Indicators.TOR_IPV4) {
				BufferReaderManager.setTorIPv4();
			} 
			else {
				LOGGER.log(Level.SEVERE, "Invalid Inidcator Type : {0} ", new Object[] {ind});
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while initialising file : {0}, Message : {1} ", new Object[] {ind.getIndicatorType() , e});
		}
	}
	
	public static BufferReader getBufferReader(Indicators ind) {
		return BufferReaderManager.getBufferReader(ind);
	}
	
	/**
	 * Only TOR_IPV4, CS_IPV4 and CERT_IN_IPV4 map to a bitmap here; every other indicator gets null.
	 */
	public static Roaring64NavigableMap getIndicatorBitMap(Indicators ind) {
		switch(ind) {
		case TOR_IPV4 :
			return BufferReaderManager.getTorIPv4BitMap();
		case CS_IPV4 :
			return BufferReaderManager.getCsIPv4BitMap();
		case CERT_IN_IPV4 :
			return BufferReaderManager.getCertInIPv4BitMap();
		default :
			return null;
		}
	}
	
	/**
	 * The three IPv4 kinds served by getIndicatorBitMap count as initialised when their bitmap
	 * exists, and every other kind when a reader exists. For example, CS_IPV4 checks
	 * getCsIPv4BitMap, while DOMAIN checks getBufferReader(DOMAIN).
	 */
	public static boolean isIndicatorInitialised(Indicators ind) {
		switch(ind) {
		case TOR_IPV4 :
		case CS_IPV4 :
		case CERT_IN_IPV4 :
			return getIndicatorBitMap(ind) !=null;
		default :
			return getBufferReader(ind) !=null;
		}
	}
	
	/**
	 * Shares the class lock with stopFetcher, so the flag check, the scheduling and the flag
	 * update happen as one step.
	 */
	private static synchronized void startFetcher() throws WAFAgentException {
		if(isDataFetcherScheduled == false) {
			LOGGER.log(Level.INFO, "Initialised TIPAgent Data Fetcher ");
			AGENT_SCHEDULER.scheduleTask(TIP_AGENT_DATA_FETCHER);
			isDataFetcherScheduled = true;
		}
	}
	
	private static synchronized void stopFetcher() throws WAFAgentException {
		AGENT_SCHEDULER.stopTask(DATA_FETCHER_TASK_NAME);
		isDataFetcherScheduled = false;
	}
	
	/**
	 * Stopping clears the flag first, so the start that follows schedules the task again.
	 */
	static void reScheduleFetcher() throws WAFAgentException {
		stopFetcher();
		startFetcher();
	}
	
}
