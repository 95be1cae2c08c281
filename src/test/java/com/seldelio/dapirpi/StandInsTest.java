/*
 * Checks a registered user's first launch: the list shows the three seeded rows, in order, with
 * their controller and port names, and only one devicesbyuser request goes to the server.
 */
package com.seldelio.dapirpi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StandInsTest extends AppTest {

    @Test
    public void registeredUserSeesTheSeededControllersAndPorts() {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        assertTrue(rows().get(0).contains("Home gate|"));
        assertTrue(rows().get(0).contains("Main gate"));
        assertTrue(rows().get(1).contains("Garden light"));
        assertTrue(rows().get(2).contains("Shutter"));
        assertEquals(1, servers.api().requests().stream().filter(r -> r.contains("devicesbyuser")).count());
    }
}
