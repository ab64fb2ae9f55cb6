/*
 * Static configuration for the statistics code: a channel id, a root directory that the data and
 * tokens paths derive from, a cache size computed from free internal storage, and fixed level and
 * session timeout values.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageConfig {
	private static String rootDir = null;
	private static String channel;
	private static Double cacheRatio = null;
	private static long cacheLimit = 1024 * 1024 * 10;

	/**
	 * Source 0 reads the channel from the cid.dat asset and 1 from the LC metadata; any other value
	 * clears it.
	 */
	public static void initChannel(Context context, int source) {
		        if(source==0){
		            channel = AppUtils.readChannelId(context);
		        } else if(1 == source) {
		        	channel = AppUtils.readLcMetaData(context);
		        } else {
		        	channel=null;
		        }
	}

	public static String getChannel(Context context) {
		// Null and empty channels both come back as an empty string, never null.
		return null == channel || channel.length()==0 ? "" : channel;
	}
	
	public static void setRootDir(String rootDir) {
		StorageConfig.rootDir = rootDir;
	}

	public static String getDataDir(Context context) {
		// Null until setRootDir is called; with root "/x" this yields "/x/data".
		return rootDir == null ? null : rootDir + '/' + "data";
	}

	public static String getTokensDir(Context context) {
		return rootDir == null ? null : rootDir + '/' + "tokens";
	}

	// 10% of the free space, kept between 1 MB and 10 MB and never above a third of the free space
	public static long computeCacheSize(Context context) {
		// cacheRatio is only read here, so the size is recomputed from current free space on each
		// call.
		if (cacheRatio == null || !cacheRatio.equals(0.1)) {
			File dataDir = Environment.getDataDirectory();
			StatFs statFs = new StatFs(dataDir.getPath());

			long blockSize = statFs.getBlockSize();
			long blockCount = statFs.getAvailableBlocks();

			cacheLimit = (long) (blockSize * blockCount * 0.1);

			if (cacheLimit > 10485760L) {
				cacheLimit = 10485760L;
			} else if (cacheLimit < 1048576L) {
				cacheLimit = 1048576L;
			}

			// With 2 MB free, 10% is raised to the 1 MB floor, but a third of 2 MB is about 0.67
			// MB, so that third wins.
			if (cacheLimit > (long) (blockSize * blockCount / 3.0)) {
				cacheLimit = (long) (blockSize * blockCount / 3.0);
			}
		}

		return cacheLimit;
	}

	public static int getMinLevel(Context context) {
		return 0;
	}

	public static long getSessionTimeout(Context context) {
		return 300000L;
	}
}
