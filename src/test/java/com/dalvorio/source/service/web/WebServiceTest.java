/*
 * Checks the service lifecycle behind the LAN switch. A port found free is set on WebService,
 * start is called with a ServiceControll proxy whose methods return null, and the intent it fires
 * is used to create the service, after which the server answers at that port. stop must send a
 * stop intent for the same component, and destroying the service must clear isRun. The test also
 * subscribes to EventBus to see the start and stop events in order.
 */
package com.dalvorio.source.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brirator.aaa.AppConfig;
import com.dalvorio.source.service.web.event.WebServicerEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Starting and stopping the LAN server through its service, as the switch in ActivityMain does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceTest {
    /**
     * Holds isStart from each WebServicerEvent in arrival order.
     */
    private final List<Boolean> events = new ArrayList<>();

    /**
     * EventBus calls this only while the test is registered, between register and unregister.
     */
    @Subscribe
    public void onEvent(WebServicerEvent event) {
        events.add(event.isStart());
    }

    @Test
    public void serviceRunsTheServerOnItsPortUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.applicationContext = app;
        // The port is found free and the socket closed at once, so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            WebService.Companion.setPort(s.getLocalPort());
        }
        EventBus.getDefault().register(this);
        ServiceControll noBook = (ServiceControll) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServiceControll.class}, (proxy, method, args) -> null);
        WebService.Companion.start(noBook, app);
        // start only sends the intent; Robolectric records it, and the service exists only once
        // built from it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class, started).create();
        assertTrue(WebService.Companion.isRun());
        // The reported host address must end with the chosen port, as in ":" followed by getPort.
        assertTrue(WebService.Companion.getHostAddress().endsWith(":" + WebService.Companion.getPort()));
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + WebService.Companion.getPort() + "/").openConnection();
        assertEquals(200, c.getResponseCode());

        // stop sends a stop intent for the started component; isRun is checked only after destroy.
        WebService.Companion.stop(app);
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(WebService.Companion.isRun());
        // Exactly one start event and then one stop event must have arrived, giving "[true,
        // false]".
        assertEquals("[true, false]", events.toString());
        EventBus.getDefault().unregister(this);
    }
}
