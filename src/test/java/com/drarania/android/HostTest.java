package com.drarania.android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets the app as its host starts it, with the backend stand-in running. The process's
 * singletons are cleared after each test, before Robolectric creates the next application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected DraraniaApp app;
	protected Host host;

	@Before
	public void startHost() throws Exception {
		Host.startBackend();
		app = (DraraniaApp) RuntimeEnvironment.getApplication();
		host = new Host(app);
	}

	@After
	public void resetProcess() throws Exception {
		Host.resetProcess();
	}
}
