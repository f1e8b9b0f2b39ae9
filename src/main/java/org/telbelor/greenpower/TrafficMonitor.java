/*
 * Decides whether the device has ongoing network traffic by sampling per-interface byte counters
 * under /sys/class/net and feeding them into a leaky-bucket buffer. readTrafficCount adds the
 * bytes seen since the previous sample, drains the buffer at the configured bitrate for the
 * elapsed time, and turns what is left into seconds until it runs dry, which sets both hasTraffic
 * and the next read time. A background MonitorLoop thread calls it on that schedule while
 * isCheckTraffic() holds, and hasTraffic() also calls it when the last read is over a second old,
 * so the method is synchronized.
 */
package org.telbelor.greenpower;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class TrafficMonitor {
	private String tag = this.getClass().getSimpleName();
	private AppSettings settings;
	/**
	 * volatile because the loop thread writes it while other threads read it through hasTraffic().
	 */
	private volatile boolean hasTraffic = false;
	
	/**
	 * Bytes still to be drained, kept between 0 and 300 seconds' worth at the configured rate.
	 */
	private long bufferBytes;
	private long nextReadMillis;
	private volatile long lastReadMillis;
	
	/**
	 * Samples keyed by interface name from the latest and the preceding read; previous is only
	 * read from, never modified.
	 */
	private HashMap current;
	private HashMap previous;
	
	private Thread thread;
	private boolean running;
	
	public TrafficMonitor(AppSettings settings) {
		this.settings = settings;
		
		// Monitoring starts at construction only if traffic checking is enabled; otherwise
		// startMonitoring has to be called later.
		if(this.settings.isCheckTraffic())
			startMonitoring();
		
	}
	
	/**
	 * Reads the first line of a sysfs counter file as a long; a missing file, an unreadable line
	 * or non-numeric text all return 0.
	 */
	private static long readInterfaceCounter(String inf, String suffix) {		
		StringBuilder rxPath = new StringBuilder();
		rxPath.append("/sys/class/net/").append(inf).append(suffix);
		
		RandomAccessFile f = null;
		try {
			String str = rxPath.toString();
			File file = new File(str);
			
			f = new RandomAccessFile(file, "r");
			long temp = Long.valueOf(f.readLine());
			return temp;
		} catch (Exception e) {
			// Don't care if device doesn't have stats for this interface.
		} finally {
			try {
				if (f != null)
					f.close();
			} catch (IOException e) {
			}
		}
		return 0L;
	}
	
	private static String formatBytes(long bytes) {
		String ret;
		if (bytes < 1024) {
			ret = bytes + " B";
		} else {
			// exp is the power of 1024 at or below the value and picks the prefix: 1536 bytes
			// gives exp 1, prefix "Ki" and "1.5 KiB".
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			String pre = ("KMGTPE").charAt(exp - 1) + "i";
			ret = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
		}
		return ret;
	}
	
	// The interface counts as up when its carrier file is readable.
	private boolean isInterfaceUp(String inf) {
		
		boolean retval = false;
		File f = null;
		
		try {
			StringBuilder rxPath = new StringBuilder();
			rxPath.append("/sys/class/net/").append(inf).append("/carrier");
			
			f = new File(rxPath.toString());
			retval = f.canRead();
		} catch (Exception e) {
			DebugLog.warn(tag, "TrafficAdapter isUp() exception" + e);
		}

		return retval;
	}
	
	private long getBytesPerSecond() {
		// Treats the bitrate setting as kilobits per second: a setting of 64 gives 1024 * 64 / 8 =
		// 8192 bytes per second.
		return 1024L * settings.getTrafficBitrate() / 8L;
	}
	
	private final class InterfaceSample {
		protected final String name;
		protected final boolean up;
		protected final long rxBytes;
		protected final long txBytes;

		InterfaceSample(String name, boolean up, long rxBytes, long txBytes) {
			this.name = name;
			this.up = up;
			this.rxBytes = rxBytes;
			this.txBytes = txBytes;
		}
	}
	
	private synchronized void readTrafficCount() {
			
			if(DebugLog.isEnabled()) {
				DebugLog.verbose(tag, "readTrafficCount() bitrate=" + 8 * getBytesPerSecond() / 1024 + " kbits/s");
			}
			
			// Moves the last sample to previous before building a new map, so each call compares
			// against the sample from the call before it.
			previous = current;
			current = new HashMap<String, InterfaceSample>();
			
			long delayMillis = 0;
			
			try {
				Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
				long deltaBytes = 0;
				while (ifaces.hasMoreElements()) {
					try {
						String iname = ifaces.nextElement().getName();
						boolean up = isInterfaceUp(iname);
						long rx = readInterfaceCounter(iname, "/statistics/rx_bytes");
						long tx = readInterfaceCounter(iname, "/statistics/tx_bytes");
						
						InterfaceSample ifaceStats = new InterfaceSample(iname, up, rx, tx);
						current.put(iname, ifaceStats);
						
						// An interface absent from the previous sample makes oldstats null; the
						// NullPointerException is caught below and that interface adds nothing
						// this round.
						if(previous != null) {
							InterfaceSample oldstats = (InterfaceSample) previous.get(iname);
							// An interface counts only if it was up in both samples, and
							// contributes the larger of its receive and send deltas rather than
							// their sum.
							up = up && oldstats.up;
							long rxDelta = rx - oldstats.rxBytes;
							long txDelta = tx - oldstats.txBytes;
							
							long maxDataRate = up ? Math.max(rxDelta, txDelta) : 0;
							deltaBytes += maxDataRate;
						}
					} catch (Exception e) {
					}
				}
				
				// A counter reset between samples can make the total negative; clamping to 0 keeps
				// that from shrinking the buffer.
				if(deltaBytes < 0)
				{
					deltaBytes = 0;
				}
				
				if(DebugLog.isEnabled()) {
					DebugLog.verbose(tag, "totalDeltaBytes=" + formatBytes(deltaBytes));
				}
				
				bufferBytes += deltaBytes;
				
				if(DebugLog.isEnabled()) {
					DebugLog.verbose(tag, "mBufferBytes=" + formatBytes(bufferBytes));
				}
				
				// if we have done a read before
				if (lastReadMillis != 0) {
					long deltaMillis = System.currentTimeMillis() - lastReadMillis;
					
					// Drains the per-second rate for the elapsed time, then clamps to 0 through
					// 300 seconds' worth; at 8192 B/s the cap is 2,457,600 bytes. Example:
					// 1,048,576 new bytes on an empty buffer over 30 s leave 1,048,576 - 245,760 =
					// 802,816 bytes.
					bufferBytes -= getBytesPerSecond() * deltaMillis / 1000L;
					bufferBytes = Math.min(getBytesPerSecond() * 300L, Math.max(0L, bufferBytes));
					
					if(DebugLog.isEnabled()) {
						DebugLog.verbose(tag, "mBufferBytes=" + formatBytes(bufferBytes));
					}
					
					long bytesPerSecond = deltaMillis == 0 ? 0 : 1000L * deltaBytes / deltaMillis;
					if(DebugLog.isEnabled()) {
						DebugLog.verbose(tag, "bytesPerSec=" + formatBytes(bytesPerSecond) + "/s");
					}
					
					// This holds seconds until the buffer drains: 802,816 / 8192 = 98 in the
					// example above.
					delayMillis = bufferBytes / getBytesPerSecond();
				
				} else {
					// The first read after a start has no elapsed time to drain against, so it
					// uses 30 seconds, which also reports traffic.
					delayMillis = 30L;
				}
				
				lastReadMillis = System.currentTimeMillis();
				
				if(DebugLog.isEnabled()) {
					GregorianCalendar cal = null;
					String formatted = "";
					long millis = 1000L * delayMillis;
					if(DebugLog.isEnabled())
					{
						cal = new GregorianCalendar();
						cal.setTime(new Date(millis));
						formatted = (new SimpleDateFormat("mm:ss")).format(cal.getTime());
					}
					DebugLog.verbose(tag, "delta: " + formatBytes(deltaBytes) + ", /s (" + formatBytes(bufferBytes) +  ", " + formatted +")");
				}
				
				// Traffic is reported while at least one full second of data remains in the
				// buffer; anything less divides down to 0.
				if(delayMillis > 0) {
					hasTraffic = true;
				} else {
					hasTraffic = false;
				}
				
				DebugLog.debug(tag, "hasTraffic=" + hasTraffic);
			} catch(Exception e) {
				DebugLog.warnWithException(tag,"Exception: ", e);
			}
			

			// Reads are at least 30 seconds apart; in the 98 second example the next read is 98
			// seconds away.
			long seconds = delayMillis < 30 ? 30 : delayMillis;
			nextReadMillis = System.currentTimeMillis() + 1000 * seconds;
			
		}
	
	private final class MonitorLoop implements Runnable {
		@Override
		public final void run(){
			// Runs until traffic checking is switched off in settings or stopMonitoring clears
			// running; an interrupted sleep lands in the catch and the outer test then decides
			// whether to exit.
			while(settings.isCheckTraffic() && running) {
				try {
					readTrafficCount();
					
					// Rechecks the target after each sleep, since hasTraffic() can call
					// readTrafficCount and move nextReadMillis meanwhile.
					while(System.currentTimeMillis() < nextReadMillis && settings.isCheckTraffic()) {
						Thread.sleep(Math.max(0, nextReadMillis - System.currentTimeMillis()));
					}
				}
				catch (InterruptedException e) {
				}
			}
			DebugLog.info(tag, "Traffic thread exiting");
		}
	}
	
	public final void startMonitoring() {	
		DebugLog.info(tag, "startMonitoringTraffic()");
		
		try {
			// A new thread and fresh sample state are created only when no live thread exists, so
			// a repeated call leaves a running monitor untouched.
			if(thread == null || !thread.isAlive()) {
				DebugLog.verbose(tag, "Starting new thread");
				running = true;
				// Resetting lastReadMillis and both maps makes the new thread's first read take
				// the 30 second start-up path.
				lastReadMillis = 0;
				
				current = null;
				previous = null;
				
				this.thread = new Thread(new MonitorLoop());
				this.thread.start();
				
			} else {
				DebugLog.warn(tag, "Thread already alive");
			}
		} catch(Exception e) {
			DebugLog.warn(tag, "startMonitoring exception: " + e.getMessage());
		}
	}
	
	public final void stopMonitoring() {
		DebugLog.info(tag, "stopMonitoringTraffic()");
		
		try {
			// running is cleared before the interrupt so the woken loop sees it and exits.
			running = false;
			if (thread != null) {
				thread.interrupt();
			}
		} catch(Exception e) {
			DebugLog.warn(tag, "stopMonitoring exception: " + e.getMessage());
		}		
	}
	
	/*
	 * Returns true while recent traffic keeps the byte buffer from running empty;
	 * the counters are read again if the last read is older than a second
	 */
	public final boolean hasTraffic() {
		if(System.currentTimeMillis() - lastReadMillis > 1000) {
			readTrafficCount();
		}
		return hasTraffic;
	}
	
	public final long getNextReadMillis() {
		return nextReadMillis;
	}
}
