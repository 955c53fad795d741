/*
 * Runs a device session against the server at standIn's port: building Device objects,
 * authenticating, registering for pushed events, taking and releasing locks, reading and clearing
 * the event log, and reacting to a silent or closed socket. Pushed events reach the tests through
 * listen, whose Observer appends each update to a shared list, and first, which waits on that
 * list's monitor until the Observer's notifyAll wakes it. Each test expects a particular status
 * code inside AgentException, so the order of calls matters: a listener must be attached before
 * the call whose event it should see, and a lock must be held before another client is refused.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.event.Event;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

/** The session, locks and agent events through Device and Agent. */
public class AgentTest extends StandInCase {

    /** The events the agent of d pushes from now on. */
    static List<Object> listen(Device d) {
        // The list is both the result and the monitor, so the Observer thread and a caller of
        // first synchronize on one object.
        final List<Object> pushed = new ArrayList<Object>();
        d.addEvtListener(new Observer() {
            public void update(Observable o, Object arg) {
                synchronized (pushed) {
                    pushed.add(arg);
                    // The add happens before the notify under the same lock, so a waiter woken
                    // here always finds the list non-empty.
                    pushed.notifyAll();
                }
            }
        });
        return pushed;
    }

    /** The first pushed event, waiting 5 seconds at most for it. */
    static Object first(List<Object> pushed) throws InterruptedException {
        synchronized (pushed) {
            // The wait is guarded by isEmpty inside the lock, so an event that arrived earlier is
            // not waited for. There is a single wait, so if nothing arrives within 5000 ms the get
            // below throws IndexOutOfBoundsException and the test fails.
            if (pushed.isEmpty()) pushed.wait(5000);
        }
        return pushed.get(0);
    }

    @Test
    public void sessionThroughEachConstructor() throws Exception {
        // The test expects dev to be uid 0x1A2B3C, device 0, on an agent that already lists four
        // devices.
        assertEquals(0x1A2B3C, dev.uid);
        assertEquals(0, dev.deviceID);
        assertEquals(4, dev.getAgent().devices.size());
        dev.authenticateAgentByControllerPwd("secret");
        dev.setIOTimeout(1);
        // After setIOTimeout(1) the test expects the agent's io timeout to equal
        // IOService.RAIDWatchTimeout, not the value 1.
        assertEquals(IOService.RAIDWatchTimeout, dev.getAgent().io.Timeout);
        // the third constructor names ctl-b; the fourth reuses dev's agent, where it registers
        // for ctl-b's events and then unregisters
        Device b = new Device(null, "127.0.0.1", standIn.getPort(), 0x2C3D4E, 1, Code.GUI, false);
        Device c = new Device(0x2C3D4E, 1, dev.getAgent());
        // The listener goes on dev before c registers, so an event pushed to the agent dev shares
        // with c is collected here.
        List<Object> pushed = listen(dev);
        c.register();
        b.miscMuteBeeper();
        assertEquals("Beeper muted", ((Event) first(pushed)).text);
        c.unRegister();
        b.miscMuteBeeper();
        // The 300 ms sleep gives a stray second event time to arrive; a size of 1 then shows
        // unRegister stopped delivery.
        Thread.sleep(300);
        assertEquals(1, pushed.size());
        b.close();
        dev.close();
        // Once closed, isAlive is expected to throw agent_connect_down rather than return.
        try {
            dev.isAlive();
            fail("closed");
        } catch (AgentException e) {
            assertEquals(Code.agent_connect_down, e.status);
        }
    }

    @Test
    public void refusedPasswordAndUnknownController() throws Exception {
        try {
            dev.authenticateAgentByControllerPwd("wrong");
            fail("wrong password taken");
        } catch (AgentException e) {
            assertEquals(Code.password_mismatch, e.status);
        }
        try {
            // The values 1 and 9 name a controller the server does not know, so the register call,
            // not the constructor, is expected to be refused.
            new Device("127.0.0.1", standIn.getPort(), 1, 9, Code.GUI, false).register();
            fail("unknown controller registered");
        } catch (AgentException e) {
            assertEquals(Code.invalid_device_id, e.status);
        }
    }

    @Test
    public void lockHeldByOneClientIsRefusedToAnother() throws Exception {
        // b is a second client, used to contend for the lock dev holds.
        Device b = other();
        dev.lock("secret", 0);
        try {
            // With "maint" the refusal is locked, but with "bad" below it is password_mismatch:
            // the password is checked before the holder.
            b.lock("maint", 1);
            fail("lock taken twice");
        } catch (AgentException e) {
            assertEquals(Code.locked, e.status);
        }
        try {
            b.lock("bad", 1);
            fail("wrong password took the lock");
        } catch (AgentException e) {
            assertEquals(Code.password_mismatch, e.status);
        }
        // forceLock takes the lock from dev, so dev's unLock after it must fail with
        // not_lock_holder.
        b.forceLock("maint", 1);
        try {
            dev.unLock();
            fail("unlocked a lock held by another");
        } catch (AgentException e) {
            assertEquals(Code.not_lock_holder, e.status);
        }
        b.unLock();
        // After b releases, dev can take the lock again; forceClose then ends b's session.
        dev.lock("secret", 0);
        b.forceClose();
    }

    @Test
    public void eventsPushedListedReadAndCleared() throws Exception {
        List<Object> pushed = listen(dev);
        // Three slots so the anonymous handler can store results; slot 0 gets the code and slot 2
        // gets u + 1, checked against deviceID + 1. Slot 1 is left unset.
        final int[] update = new int[3];
        dev.setNotifyHandler(new NotifyHandler() {
            public void notifyCall(int c, int t, int u) {
                update[0] = c;
                update[2] = u + 1;
            }
        });
        dev.register();
        dev.miscMuteBeeper();
        first(pushed);
        // The handler is called on another thread, so this polls up to 50 × 100 ms = 5 s until
        // slot 0 is set.
        for (int i = 0; i < 50 && update[0] == 0; i++) Thread.sleep(100);
        assertEquals(Code.Agent_Data_Update_Notify, update[0]);
        assertEquals(dev.deviceID + 1, update[2]);
        Event beeper = (Event) pushed.get(0);
        assertEquals("Beeper muted", beeper.text);
        // The agent's current index is expected to sit one past the index of the last event
        // pushed.
        assertEquals(beeper.index + 1, dev.getAgent().curEvtIndex);

        // ctl-a's events 1-3 and the new one; ctl-b's 4 and 5 lie between: the walk ends on 358
        List all = dev.getAllEvents();
        // The beeper event is the newest, so it is expected last, at position 3.
        assertEquals(4, all.size());
        assertEquals(beeper.index, ((Event) all.get(3)).index);
        assertEquals("Drive 1.5 reported a media error", dev.getAnEvent(2).text);

        assertEquals(3, dev.clearAgentEventLog(3));
        assertEquals(2, dev.getAllEvents().size());
        // Detaches the Observer added by listen so it stops collecting events.
        dev.removeAllEvtListener();
    }

    @Test
    public void timeoutAndDroppedConnection() throws Exception {
        // Port 0 lets the system pick a free port; the test's socket accepts the connection but
        // never answers.
        ServerSocket silent = new ServerSocket(0);
        Agent a = new Agent("127.0.0.1", silent.getLocalPort(), Code.GUI, false);
        // The Agent constructor connects first and accept takes that queued connection, giving a
        // peer that stays open yet silent.
        final Socket peer = silent.accept();
        final int[] notified = new int[1];
        a.setNotifyHandler(new NotifyHandler() {
            public void notifyCall(int c, int t, int u) {
                notified[0] = c;
            }
        });
        // A 300 ms timeout makes the first alive call fail quickly with agent_response_timeout.
        a.io.Timeout = 300;
        try {
            a.alive();
            fail("no reply, yet no timeout");
        } catch (AgentException e) {
            assertEquals(Code.agent_response_timeout, e.status);
        }
        // With the timeout raised to 10 s, the next failure must come from the peer closing after
        // 300 ms, not from the timer; the 5 s bound below checks that.
        a.io.Timeout = 10000;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    peer.close();
                } catch (Exception e) {
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        try {
            a.alive();
            fail("connection gone, yet a reply");
        } catch (AgentException e) {
            assertEquals(Code.agent_connect_down, e.status);
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The handler learns of the drop asynchronously, so this polls up to 5 s for
        // agent_connect_down.
        for (int i = 0; i < 50 && notified[0] == 0; i++) Thread.sleep(100);
        assertEquals(Code.agent_connect_down, notified[0]);
        silent.close();
    }
}
