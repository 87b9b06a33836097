/*
 * Downloads one URL into a local file in the background with up to four HTTP range requests whose
 * progress is saved through ThreadDao. When no rows are saved, a probe thread fetches from byte 0
 * while the real size is requested, and what lies after its bytes is split into four ranges.
 * Otherwise the saved ranges resume, or restart from zero if the server size changed. Workers
 * write into the file and publish byte counts; the background loop saves their progress and
 * restarts waiting ranges until four finish or stop() is called, while handleProgress turns counts
 * into size, speed and per-mille text.
 */
package com.fennotix.loan.tool.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.fennotix.loan.tool.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uses the raw AsyncTask type, so the overrides at the end cast their arguments to String and
 * Integer[] themselves.
 */
public class DownloadTask extends AsyncTask
{
	/**
	 * Per task, so a task started later without force does not stop a forced one.
	 */
	private boolean forceDownload;
	private String url;
	private String filePath;
	/**
	 * Set first from the last saved row's end_pos + 1, then replaced by the server's reported
	 * length, and used as the progress divisor.
	 */
	private long fileSize;
	/**
	 * Built by updateSizeText; stays empty until a size is known, which handleProgress checks.
	 */
	private String totalSizeText = "";
	/**
	 * Seeded from saved rows on resume and increased by each chunk size handleProgress receives.
	 */
	private long downloadedBytes = 0L;
	/**
	 * 1 means stop; read by the background loop, by each worker after every chunk and by
	 * handleProgress, which then drops updates.
	 */
	private int stopFlag = 0;
	/**
	 * Four means the download is done; incremented under the task's lock from worker threads.
	 */
	private volatile int finishedThreads = 0;
	private int bytesSinceSpeedCalc;
	private long lastSpeedTime;
	private List<ThreadInfo> threadInfos;
	/**
	 * False only when the active network is a connected non-wifi type; workers and the loop read
	 * it from other threads.
	 */
	private volatile boolean wifiConnected;
	private String taskId;
	/**
	 * Content-Disposition header from the size request; only logged.
	 */
	private String fileName;
	private Context context;
	private DecimalFormat sizeFormat;
	private DownloadListener2 listener;
	/**
	 * Length given to the file and the probe range before the real size is known.
	 */
	private int defaultFileSize = 100 * 1024 * 1024;
	/**
	 * Probe thread of a first run; it stays null on resume, which is how runDownload later tells
	 * the two paths apart.
	 */
	private DownloadThread singleThread;
	/**
	 * Per task, so each task checks the network at most once per 1.5 s.
	 */
	private long lastCheckTime = 0L;
	
	/**
	 * Only sets fields and makes sure the database helper exists; nothing is downloaded until the
	 * task is executed.
	 */
	public DownloadTask(Context context, String taskId, String url, String filePath, DownloadListener2 downloadListener, boolean force)
	{
		totalSizeText = "";
		downloadedBytes = 0L;
		stopFlag = 0;
		finishedThreads = 0;
		threadInfos = new ArrayList<>();
		wifiConnected = false;
		sizeFormat = new DecimalFormat("0.00");
		this.context = context;
		this.taskId = taskId;
		forceDownload = force;
		listener = downloadListener;
		this.url = url;
		this.filePath = filePath;
		ThreadDao.init(this.context);
	}

	/**
	 * Returns 1 for connected wifi, 2 for any other connected type, 0 when nothing is connected,
	 * and -1 when the service is missing or the query throws.
	 */
	private static int getNetworkType(Context context)
	{
		try
		{
			ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != connectivitymanager)
			{
				NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
				if ((null != networkinfo) && (networkinfo.isConnected()) && (networkinfo.getState() == NetworkInfo.State.CONNECTED))
				{
					if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
						return 1;
					return 2;
				} else
				{
					return 0;
				}
			}
		}
		catch (Exception ex) { }
		return -1;
	}

	/**
	 * Picks the largest unit the size strictly exceeds, with two decimals: 1572864 gives 1.50M,
	 * while exactly 1048576 is not over the M limit and gives 1024.00K.
	 */
	private void updateSizeText(long size)
	{
		if (size > 0x40000000)
		{
			totalSizeText = sizeFormat.format((float)size / 1.0737418E09F) + "G";
		} else
		{
			if (size > 0x100000)
			{
				totalSizeText = sizeFormat.format((float)size / 1048576F) + "M";
			} else
			{
				if (size > 1024L)
				{
					totalSizeText = sizeFormat.format((float)size / 1024F) + "K";
				} else
				{
					totalSizeText = sizeFormat.format(size) + "B";
				}
			}
		}
	}

	/**
	 * Splits only what is left after the probe. For example, size 1000 with 200 done gives rangeSize = 200
	 * and ranges 200–399, 400–599, 600–799 and 800–999. If nothing is left, it cuts the file to its
	 * size, reports finish, creates no rows and lets the task end.
	 */
	private void initResumeThreads(long downloadedSize)
	{
		Logger.logInfo("initDownLoadEngine()");
		if (fileSize <= downloadedSize)
		{
			prepareFile(fileSize);
			// Setting the count to four makes runDownload's wait loop end at once.
			finishedThreads = 4;
			publishProgress(new Integer[] {
				0, 1
			});
			return;
		}
		// Each range gets a quarter of the remaining bytes, and the last one also takes the
		// remainder of the division.
		long rangeSize = (fileSize - downloadedSize) / 4L;
		threadInfos.clear();
		for (int i = 0; i < 4; i++)
		{
			long endPos = 3 == i ? fileSize - 1L : (long)(i + 1) * rangeSize - 1L + downloadedSize;
			ThreadInfo threadinfo = new ThreadInfo(i, (long)i * rangeSize + downloadedSize, endPos, 0L);
			threadinfo.setStatus(ThreadInfo.STATUS_WAITING);
			threadInfos.add(threadinfo);
			// Rows keep complete_size 0, and the first row's start_pos carries the probe's byte
			// count into the resumed total.
			ThreadDao.insertThreadInfo(taskId, url, threadinfo);
		}
		// Sized after the rows exist, so setLength cuts or extends the defaultFileSize placeholder
		// to the real size while keeping the probe's bytes.
		prepareFile(fileSize);
	}

	/**
	 * Anything but type 2 counts as wifi, including no network and errors. The check runs at most
	 * once per 1.5 s for each task.
	 */
	private void updateWifiStatus()
	{
		long now = System.currentTimeMillis();
		if (now - lastCheckTime > 1500L)
		{
			lastCheckTime = now;
			if (getNetworkType(context) == 2)
			{
				Logger.logInfo("set wifi status false");
				wifiConnected = false;
			} else
			{
				Logger.logInfo("set wifi status true");
				wifiConnected = true;
			}
		}
	}

	/**
	 * Creates the file if needed and sets its length; failures are only printed, so callers carry
	 * on without a sized file.
	 */
	private void prepareFile(long len)
	{
		Logger.logInfo("InitDownLoadFile() = " + len);
		try
		{
			File targetfile = new File(filePath);
			if (!targetfile.exists())
				targetfile.createNewFile();
			RandomAccessFile randomaccessfile = new RandomAccessFile(targetfile, "rwd");
			randomaccessfile.setLength(len);
			randomaccessfile.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Restarts from byte 0. For example, size 1003 gives rangeSize = 250 and ranges 0–249, 250–499,
	 * 500–749 and 750–1002.
	 */
	private void initFreshThreads()
	{
		Logger.logInfo("initDownLoadEngine()");
		// Deleting the file and all saved rows first means no earlier bytes are kept.
		File targetfile = new File(filePath);
		if (targetfile.exists())
			targetfile.delete();
		ThreadDao.deleteThreadInfo(taskId);
		long rangeSize = fileSize / 4L;
		threadInfos.clear();
		for (int i = 0; i < 4; i++)
		{
			// Only the last range ends at fileSize - 1 and so takes the remainder; the others end
			// just before the next range starts.
			long endPos = (3 != i ? (long)(i + 1) * rangeSize : fileSize) - 1L;
			ThreadInfo threadinfo = new ThreadInfo(i, (long)i * rangeSize, endPos, 0L);
			threadinfo.setStatus(ThreadInfo.STATUS_WAITING);
			threadInfos.add(threadinfo);
			ThreadDao.insertThreadInfo(taskId, url, threadinfo);
		}
		prepareFile(fileSize);
	}

	/**
	 * Starts from an empty file and no rows, sizes the file to defaultFileSize and fetches from
	 * byte 0 with thread id -1 while runDownload asks for the real length.
	 */
	private void startSingleThread()
	{
		File targetfile = new File(filePath);
		if (targetfile.exists())
			targetfile.delete();
		ThreadDao.deleteThreadInfo(taskId);
		prepareFile(defaultFileSize);
		ThreadInfo threadinfo = new ThreadInfo(-1, 0L, defaultFileSize, 0L);
		singleThread = new DownloadThread(threadinfo) ;
		// Without wifi or force the probe is created but not started; runDownload still pauses it
		// and splits from its 0 downloaded bytes.
		if (forceDownload || wifiConnected)
			singleThread.start();
	}

	/**
	 * Returns the server's Content-Length, which is -1 when not known and 0 when the request
	 * throws; runDownload rejects both as too small.
	 */
	private long fetchFileSize()
	{
		Logger.logInfo("@@@GetDownLoadFileInfo()");
		long fSize = 0L;
		try
		{
			HttpURLConnection httpurlconnection = (HttpURLConnection)new URL(url).openConnection();
			httpurlconnection.setConnectTimeout(15000);
			httpurlconnection.setRequestMethod("GET");
			fileName = httpurlconnection.getHeaderField("Content-Disposition");
			fSize = httpurlconnection.getContentLength();
			httpurlconnection.disconnect();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		Logger.logInfo("@@@GetDownLoadFileInfo() = " + fSize + ",name = " + fileName + ",url = " + url);
		return fSize;
	}

	//下载线程
	protected String runDownload(String... args)
	{
		Logger.logWarn("@@@ doInBackground() id = " + taskId);
		updateWifiStatus();
		// An early stop() ends the task before any file or database work.
		if (stopFlag == 1)
		{
			return "STATUS_STOP";
		}
		if (filePath != null)
		{
			File file = new File(filePath);
			// A missing file makes saved progress meaningless, so its rows are dropped and the
			// first-run path is taken.
			if (!file.exists())
			{
				Logger.logInfo("file not exists = " + filePath);
				ThreadDao.deleteThreadInfo(taskId);
			}
		}
		Cursor cursor = ThreadDao.getThreadInfo(taskId);
		if (cursor == null)
		{
			return "db cursor == null";
		}
		List<DownloadThread> threadList = new ArrayList<>();
		//本地数据库的cursor数目
		if (cursor.getCount() == 0)
	//第一次下载，先创建一个线程，探测文件大小
			startSingleThread();
		else
		{
	//不是第一次下载，继续上次的下载线程
			for (; cursor != null && cursor.getCount() <= 1; cursor = ThreadDao.getThreadInfo(taskId))
			{
				cursor.close();
				try
				{
					Logger.logWarn("wait last thread get download file size");
					Thread.sleep(2000L);
				}
				catch (InterruptedException interruptedexception)
				{
					interruptedexception.printStackTrace();
				}
			}
			cursor.moveToPosition(cursor.getCount() - 1);//最后一个
	//根据数据库的信息得到文件的长度
			fileSize = cursor.getLong(2) + 1L;
			updateSizeText(fileSize);
			downloadedBytes = 0L;
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				ThreadInfo threadinfo = new ThreadInfo(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3));
				threadinfo.setStatus(ThreadInfo.STATUS_WAITING);
				threadInfos.add(threadinfo);
				// The first row's start_pos counts the probe's bytes (0 after a fresh split):
				// start 200 with 50, 0, 30 and 0 done gives 280.
				if (i == 0)
					downloadedBytes += cursor.getLong(1);
				downloadedBytes += cursor.getLong(3);
			}

			// Saved ranges start before the size check, so they may have to be paused and joined
			// below if the size changed.
			if (forceDownload || wifiConnected)
			{
				Iterator<ThreadInfo> iterator = threadInfos.iterator();
				do
				{
					if (!iterator.hasNext())
						break;
					ThreadInfo threadinfo = iterator.next();
					if (threadinfo.getStatus() == ThreadInfo.STATUS_WAITING)
					{
						DownloadThread workthread = new DownloadThread(threadinfo);
						workthread.start();
						threadList.add(workthread);
					}
				} while (true);
			}
		}
		// The server length replaces the saved one; anything up to 1024 bytes, including -1 or 0
		// from a failed request, stops the task.
		fileSize = fetchFileSize();
		updateSizeText(fileSize);
		if (fileSize <= 1024L)
		{
			cursor.close();
			stopFlag = 1;
			return "file size fail";
		}
		if (singleThread != null)
		{
			// The probe stops only after its current chunk, and its count here decides where the
			// four ranges begin.
			singleThread.pause();
			initResumeThreads(singleThread.getDownloaded());
		} else
		{
			// The cursor still sits on the last row from the loop above, so this is the saved file
			// length.
			long savedSize = cursor.getLong(2) + 1L;
			if (fileSize != savedSize)
			{
				// The workers of the old ranges end before their rows and the file are made again,
				// and their bytes and finished ranges no longer count.
				for (DownloadThread oldThread : threadList)
				{
					oldThread.pause();
					try
					{
						oldThread.join();
					}
					catch (InterruptedException interruptedexception)
					{
						interruptedexception.printStackTrace();
					}
				}
				threadList.clear();
				downloadedBytes = 0L;
				finishedThreads = 0;
				initFreshThreads();
			}
		}
		cursor.close();
		// stop() may have been called while the size was fetched.
		if (stopFlag == 1)
		{
			return "STATUS_STOP";
		}
		//在下载失败的情况下，重新启动线程下载
		while (stopFlag != 1 && finishedThreads < 4) 
		{
			for (int i = 0; i < threadList.size(); i++)
			{
				// Finished or waiting workers are dropped, and i steps back so the entry shifted
				// into that slot is not skipped.
				if (threadList.get(i).getStatus() == ThreadInfo.STATUS_WAITING || threadList.get(i).getStatus() == ThreadInfo.STATUS_FINISHED)
				{
					threadList.remove(i);
					Logger.logInfo("threadList.remove = " + i);
					i--;
				} else
				{
					threadList.get(i).saveProgress();
				}
			}

			if (forceDownload || wifiConnected)
			{
				Iterator<ThreadInfo> iterator = threadInfos.iterator();
				do
				{
					if (!iterator.hasNext())
						break;
					ThreadInfo threadinfo = iterator.next();
					if (threadinfo.getStatus() == ThreadInfo.STATUS_WAITING)
					{
						DownloadThread workthread = new DownloadThread(threadinfo) ;
						workthread.start();
						threadList.add(workthread);
					}
				} while (true);
			}
			try
			{
				boolean flag = wifiConnected;
				// Waits up to ten 1 s steps, checking stop() each second and ending early when the
				// network turns to wifi so waiting ranges restart at once.
				for (int k = 0; k < 10; k++)
				{
					if (stopFlag == 1)
					{
						return "STATUS_STOP";
					}
					Logger.logInfo("doInBackground wait...");
					updateWifiStatus();
					// A zero-byte update lets handleProgress refresh speed and text while
					// downloading is held back.
					if (finishedThreads < 4 && !wifiConnected)
						publishProgress( new Integer[] {
							0
						});
					if (flag != wifiConnected && wifiConnected)
						break;
					flag = wifiConnected;
					Thread.sleep(1000L);
				}
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		}
		
		return "success";
	}

	/**
	 * Only sets the flag; workers see it after their current chunk and the background loop within
	 * a second.
	 */
	public void stop()
	{
		Logger.logInfo("StopThread() id = " + taskId);
		stopFlag = 1;
	}

	protected void handleResult(String result)
	{
		super.onPostExecute(result);
		Logger.logInfo("onPostExecute() = " + result);
	}

	/**
	 * progress[0] is a byte count, and a second value of 1 marks the end of all four ranges.
	 */
	protected void handleProgress(Integer... progress)
	{
		super.onProgressUpdate(progress);
		String sTotalSize = "";
		// Without a listener only the finish signal matters: the file is renamed and nothing else
		// is tracked.
		if (listener == null)
		{
			Logger.logInfo("background onProgressUpdate() = " + progress[0]);
			if (progress.length <= 1 || progress[1] != 1)
				return;
			Logger.logInfo("background========finish=============");
			if (filePath != null)
			{
				String downloadPath = filePath;
				// The .download name is derived from an .apk path, so a/b.apk looks for
				// a/b.download; only an existing .download file is renamed to .apk and becomes
				// filePath.
				if (!downloadPath.contains(".download"))
					downloadPath = downloadPath.replace(".apk", ".download");
				File downloadFile = new File(downloadPath);
				if (downloadFile.exists())
				{
					Logger.logInfo("old file path = " + downloadPath);
					filePath = downloadPath.replace(".download", ".apk");
					Logger.logInfo("new file path = " + filePath);
					downloadFile.renameTo(new File(filePath));
				}
			}
			return;
		}
		if (stopFlag == 1)
			return;
		if (progress.length > 1 && progress[1] == 1)
		{
			Logger.logInfo("front========finish=============");
			// On finish the downloaded part equals the total, so the text is total/total.
			sTotalSize = totalSizeText + "/" + totalSizeText;
			if (filePath != null)
			{
				String downloadPath = filePath;
				if (!downloadPath.contains(".download"))
					downloadPath = downloadPath.replace(".apk", ".download");
				File downloadFile = new File(downloadPath);
				if (downloadFile.exists())
				{
					Logger.logInfo("old file path = " + downloadPath);
					filePath = downloadPath.replace(".download", ".apk");
					Logger.logInfo("new file path = " + filePath);
					downloadFile.renameTo(new File(filePath));
				}
			}
			listener.onFinish(sTotalSize, filePath);
			return;
		}
		long now = System.currentTimeMillis();
		bytesSinceSpeedCalc += progress[0];
		downloadedBytes += progress[0];
		// The first chunk only starts the speed clock; its bytes still count toward the next speed
		// value.
		if (lastSpeedTime == 0L)
		{
			lastSpeedTime = now;
			return;
		}
		int elapsed = (int)(now - lastSpeedTime);
		// Speed and text are recomputed at most about twice a second; shorter gaps just keep
		// collecting bytes.
		if (elapsed <= 500)
			return;
		// KB/s from bytes over milliseconds: 512000 bytes in 1000 ms gives 512000000 / 1024000 =
		// 500.
		int speed = (int)((bytesSinceSpeedCalc * 1000L) / (elapsed * 1024L));
		lastSpeedTime = now;
		bytesSinceSpeedCalc = 0;
		String speedText = "";
		// From 1024 KB/s the speed is shown in MB/S, so 1536 gives 1.50MB/S.
		if (speed >= 1024)
		{
			speedText = sizeFormat.format((float)speed / 1024F) + "MB/S";
		} else
		
		if (speed >= 0)
		{
			speedText = speed + "KB/S";
		}
		
		String sizeText = null;
		if (downloadedBytes > 0x100000L)
		{
			sizeText = sizeFormat.format((float)downloadedBytes / 1048576F) + "M/" + totalSizeText;
		} else
		
		{
			if (downloadedBytes > 1024L)
			{
				sizeText = sizeFormat.format((float)downloadedBytes / 1024F) + "K/" + totalSizeText;
			} else
			{
				sizeText = downloadedBytes + "B/" + totalSizeText;
			}
		}
		// With no total known the trailing slash is cut, leaving for example 3.00M.
		if (totalSizeText.length() == 0)
			sizeText = sizeText.substring(0, sizeText.length() - 1);
		long total = fileSize;
		// A zero size is replaced by a fixed divisor so the division cannot fail.
		if (total == 0L)
			total = 0xc800000L;
		// Progress is in thousandths: 250 of 1000 bytes gives 250.
		int perMille = (int)(downloadedBytes * 1000L / total);
		listener.onProgress(sizeText, speedText, perMille, 0);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// Delegates to runDownload, which ignores the execute arguments.
		return runDownload();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((String) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		// The cast holds because every publishProgress call in this class passes an Integer[].
		handleProgress((Integer[]) values);
	}

	/**
	 * Downloads one range into the shared file; downloadedInThread counts bytes done from the
	 * range start and is what saveProgress writes.
	 */
	public class DownloadThread extends Thread
	{
		private ThreadInfo threadInfo;
		private long downloadedInThread;
		private volatile boolean paused;

		/**
		 * Requests only the missing bytes: range 250–499 with 100 done sends bytes=350-499.
		 * Connection errors are logged and give null, and a non-HTTP URL throws; run handles both
		 * by leaving the range waiting.
		 */
		private InputStream openRangeStream(String sUrl)
			throws IOException
		{
			URLConnection urlconnection = new URL(sUrl).openConnection();
			if (!(urlconnection instanceof HttpURLConnection))
				throw new IOException("Not an HTTP connection");
			try
			{
				HttpURLConnection httpurlconnection = (HttpURLConnection)urlconnection;
				httpurlconnection.setConnectTimeout(30000);
				httpurlconnection.setReadTimeout(30000);
				httpurlconnection.setRequestMethod("GET");
				long start = threadInfo.getStartPos() + downloadedInThread;
				httpurlconnection.setRequestProperty("Range", "bytes=" + start + "-" + threadInfo.getEndPos());
				return httpurlconnection.getInputStream();
			}
			catch (Exception exception)
			{
				Logger.logWarn("OpenHttpConnection() err=" + exception.getLocalizedMessage());
			}
			return null;
		}

		public int getStatus()
		{
			return threadInfo.getStatus();
		}

		/**
		 * Resumes from the row's complete size, so a restarted range continues where it stopped.
		 */
		public DownloadThread(ThreadInfo threadInfo){
			super();
			this.threadInfo = threadInfo;
			paused = false;
			downloadedInThread = threadInfo.getCompleteSize();
		}
		
		/**
		 * Called by the background loop each pass and by the worker when it stops; the probe's id
		 * -1 matches none of the inserted rows 0 to 3.
		 */
		public void saveProgress()
		{
			ThreadDao.updateThreadInfo(taskId, threadInfo.getThreadId(), downloadedInThread);
		}

		public void pause()
		{
			paused = true;
		}

		public long getDownloaded()
		{
			return downloadedInThread;
		}

		@Override
		public void run()
		{
			Logger.logInfo(taskId + " WorkThread run = " + threadInfo.getThreadId());
			threadInfo.setStatus(ThreadInfo.STATUS_DOWNLOADING);
			RandomAccessFile randomaccessfile = null;
			InputStream inputstream = null;
			// lastByte is the last byte written; an iDiff of 0 or more means the range is already
			// complete, as for a fully done resumed row.
			long lastByte = threadInfo.getStartPos() + downloadedInThread - 1L;
			//在线程下载完成的情况下，我们将状态修改为完成
			int iDiff = (int)(lastByte - threadInfo.getEndPos());
			if (iDiff >= 0)
			{
				Logger.logInfo("iDiff >= 0 thread id = " + threadInfo.getThreadId());
				// Ranges finish on their own threads, so the count is taken under the task's lock.
				synchronized (DownloadTask.this)
				{
					finishedThreads++;
					threadInfo.setStatus(ThreadInfo.STATUS_FINISHED);
					if (finishedThreads == 4)
					{
						publishProgress(new Integer[] {
							0, 1
						});
					}
				}
				if (threadInfo.getStatus() != ThreadInfo.STATUS_FINISHED)
				{
					threadInfo.setStatus(ThreadInfo.STATUS_WAITING);
				}
				saveProgress();
			} else
			{
				//线程正常情况下执行以下代码
				boolean needCloseFile = false;
				try
				{
					// Each worker opens its own handle, so writes at different offsets share no
					// file pointer, and rwd mode writes content through on every write.
					randomaccessfile = new RandomAccessFile(filePath, "rwd");
					needCloseFile = true;
					randomaccessfile.seek(threadInfo.getStartPos() + downloadedInThread);
					inputstream = openRangeStream(url);
					// With no stream the range goes back to waiting, and the background loop
					// starts it again on a later pass.
					if(inputstream == null){
						publishProgress(
								new Integer[] { 0});
						threadInfo.setStatus(ThreadInfo.STATUS_WAITING);
					}else{
						byte[] buffer = new byte[32768];
						int iReadNum;
						
						while ((iReadNum = inputstream.read(buffer)) != -1) {
							// Losing wifi without force ends this read loop; the range is left
							// waiting with its progress saved.
							if (!wifiConnected && !forceDownload) {
								publishProgress(new Integer[] { 0});
								break;
							}
							randomaccessfile.write(buffer, 0, iReadNum);
							downloadedInThread += iReadNum;
							lastByte = threadInfo.getStartPos() + downloadedInThread - 1L;
							iDiff = (int)(lastByte - threadInfo.getEndPos());
							// Bytes past the range end are not counted: end 249, 240 done and a
							// 20-byte read give 260 and iDiff 10, so the count drops to 250 and 10
							// bytes are reported.
							if (iDiff > 0){
								Logger.logWarn("--------------------------------iDiff > 0 = " + iDiff);
								downloadedInThread -= iDiff;
								iReadNum -= iDiff;
							}
							threadInfo.setCompleteSize(downloadedInThread);

							publishProgress(new Integer[] { iReadNum });
							//如果线程结束下载
							if (iDiff >= 0) {
								Logger.logInfo("task id = " + taskId + "," + threadInfo.getThreadId() + " finish");
								synchronized (DownloadTask.this) {
									finishedThreads++;
									threadInfo.setStatus(ThreadInfo.STATUS_FINISHED);
									if (finishedThreads == 4) {
										publishProgress(new Integer[] { 0, 1 });
									}
								}
								break;
							}
							// Stop and pause are checked only after the chunk in hand is written.
							if (stopFlag == 1 || paused) {
								Logger.logInfo(taskId + " download paused, ThreadId= " + threadInfo.getThreadId());
								break;
							}
						}
					}
					//正常情况下应该执行到此位置
				}catch (IOException ioexception) {
					ioexception.printStackTrace();
					publishProgress(new Integer[] { 0});
				}finally {
					try {
						if (needCloseFile && null != randomaccessfile) {
							randomaccessfile.close();
						}
						if (null != inputstream) {
							inputstream.close();
						}
					}catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
					// Any unfinished range returns to waiting so the background loop can restart
					// it, and its count is saved whatever the outcome.
					if (threadInfo.getStatus() != ThreadInfo.STATUS_FINISHED)
					{
						threadInfo.setStatus(ThreadInfo.STATUS_WAITING);
					}
					saveProgress();
				}
			}


		}
	}
}
