package com.bravivo.Jafarcompletetafsiroffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids for notifications and pending-intent request codes, unique within the process. */
public final class NotificationIds {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	private NotificationIds() {
	}

	/** A fresh id on each call. */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
