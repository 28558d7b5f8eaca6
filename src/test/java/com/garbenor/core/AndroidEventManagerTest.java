/*
 * AndroidEventManager runs pushed events on a worker thread and tells listeners on the main
 * thread; runEvent runs on the caller's thread and tells listeners before it returns. Codes are
 * compared by type as well as value, so an int code and its String form are different events. A
 * runner that throws fails the event with its own exception, and a code with no runner still
 * succeeds and notifies its listeners. The tests wait on event.mFuture, then idle the main looper
 * so the end reaches the listeners.
 */
package com.garbenor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class AndroidEventManagerTest {

	/**
	 * JUnit makes a new test object per test, so each test has its own manager and lists.
	 */
	private final AndroidEventManager mManager = new AndroidEventManager();
	private final List<Event> mHeard = new ArrayList<Event>();
	private final List<Boolean> mHeardOnMain = new ArrayList<Boolean>();

	/**
	 * Records each finished event and whether it was heard on the main looper's thread.
	 */
	private final EventManager.OnEventListener mListener = new EventManager.OnEventListener() {
		@Override
		public void onEventRunEnd(Event event) {
			mHeard.add(event);
			mHeardOnMain.add(Looper.myLooper() == Looper.getMainLooper());
		}
	};

	/** Waits for the pushed event's runner, then lets the main thread deliver the end. */
	private static void finish(Event event) throws Exception {
		// mFuture completes when the runner is done; listeners are then still waiting on the main
		// looper, which idle() runs.
		event.mFuture.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushedRunnerRunsOffMainThreadAndListenersHearOnMainThread() throws Exception {
		final Thread[] runnerThread = new Thread[1];
		// A fresh int code, so this test's runner and listeners are the only ones on it.
		int code = EventCode.generateEventCode();
		mManager.registerEventRunner(code, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) {
				runnerThread[0] = Thread.currentThread();
				event.addReturnParam("done:" + event.getParamAtIndex(0));
				event.setSuccess(true);
			}
		});
		mManager.addEventListener(code, mListener);
		// a String code that looks the same is another code
		mManager.addEventListener(String.valueOf(code), mListener);

		Event event = mManager.pushEvent(code, "p");
		event.mFuture.get(5, TimeUnit.SECONDS);
		// The runner has finished, but nothing has been heard until the main looper runs.
		assertTrue("listener must wait for the main thread", mHeard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(Looper.getMainLooper().getThread(), runnerThread[0]);
		// Only the int-code registration heard it; the String one did not.
		assertEquals(1, mHeard.size());
		assertSame(event, mHeard.get(0));
		assertTrue(mHeardOnMain.get(0));
		assertTrue(event.isSuccess());
		assertEquals("done:p", event.getReturnParamAtIndex(0));
	}

	@Test
	public void stringCodeWithoutRunnerStillNotifiesItsListeners() throws Exception {
		mManager.addEventListener("/no/runner", mListener);
		// Registered only to show that a listener on another code stays silent.
		mManager.addEventListener("/other", mListener);

		Event event = mManager.pushEvent("/no/runner");
		finish(event);

		assertEquals(1, mHeard.size());
		assertSame(event, mHeard.get(0));
		assertTrue(event.isEventCode("/no/runner"));
		// With no runner the event still counts as a success.
		assertTrue(event.isSuccess());
	}

	@Test
	public void runnerThatThrowsFailsTheEventWithItsException() throws Exception {
		final Exception thrown = new Exception("boom");
		mManager.registerEventRunner("/fail", new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				throw thrown;
			}
		});
		mManager.addEventListener("/fail", mListener);

		Event event = mManager.pushEvent("/fail");
		finish(event);

		assertEquals(1, mHeard.size());
		assertFalse(event.isSuccess());
		// The thrown instance itself is kept, and the fail message is its getMessage().
		assertSame(thrown, event.getFailException());
		assertEquals("boom", event.getFailMessage());
	}

	@Test
	public void runEventRunsOnTheCallingThreadAndNotifiesBeforeReturning() {
		final Thread[] runnerThread = new Thread[1];
		int code = EventCode.generateEventCode();
		mManager.registerEventRunner(code, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) {
				runnerThread[0] = Thread.currentThread();
				event.setSuccess(true);
			}
		});
		mManager.addEventListener(code, mListener);

		// No idle is needed: the runner and the listener have both run before runEvent returns.
		Event event = mManager.runEvent(code);

		assertSame(Thread.currentThread(), runnerThread[0]);
		assertEquals(1, mHeard.size());
		assertSame(event, mHeard.get(0));
		// The listener ran on the test thread, which here is the main looper's thread.
		assertTrue(mHeardOnMain.get(0));
	}
}
