/*
 * Holds one range of a download: inclusive start and end byte, bytes done from the start, and a
 * status DownloadTask uses to pick which ranges to run.
 */
package com.fennotix.loan.tool.download;

public class ThreadInfo {
	private int threadId;
	private long startPos;
	private long endPos;
	private long completeSize;
	private int status;
	public static int STATUS_DOWNLOADING = 1;
	public static int STATUS_FINISHED = 2;	
	public static int STATUS_WAITING = 3;
	public ThreadInfo(int threadId, long startPos, long endPos,
			long completeSize) {
		super();
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		// DownloadTask marks the ranges it builds as waiting so its loop starts them.
		this.status = STATUS_DOWNLOADING;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status){
		this.status = status;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getEndPos() {
		return endPos;
	}
	public void setCompleteSize(long completeSize){
		this.completeSize = completeSize;
	}
	public long getCompleteSize() {
		return completeSize;
	}

}
