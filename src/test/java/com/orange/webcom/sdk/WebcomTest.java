/*
 * Exercises Webcom references against a fresh BackendServer for each test. It covers path
 * navigation, set, update, remove and push, the four listener events, once and off, snapshot
 * navigation and export, onDisconnect, offline writes, reconnection, query identity, input checks
 * and server refusals. write() blocks until the server acknowledges, so a listener attached
 * afterwards gets the written value as its first event. Every test starts from an empty tree, so
 * paths such as /item hold nothing until written.
 */
package com.orange.webcom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.net.MalformedURLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebcomTest extends OnServer {

    /**
     * Public fields and the implicit no-argument constructor give snapshot.value(Item.class) a
     * shape to fill from the stored children name and count.
     */
    public static class Item {
        public String name;
        public int count;
    }

    private static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < entries.length; i += 2) map.put((String) entries[i], entries[i + 1]);
        return map;
    }

    private void write(Webcom ref, Object value) throws Exception {
        Answers answers = new Answers();
        ref.set(value, answers);
        // This blocks until the completion arrives. A WebcomError in its place fails the
        // assertEquals.
        assertEquals("done", answers.next());
    }

    @Test
    public void navigates() throws Exception {
        Webcom ref = new Webcom(url + "/users/ada");
        assertEquals("ada", ref.name());
        assertEquals("users", ref.parent().name());
        assertEquals(url + "/users/ada/x/y", ref.child("x/y").toString());
        assertEquals(ref.toString(), ref.child("x").parent().toString());
        // The root has no name and no parent, and its string form ends in a slash.
        assertNull(ref.root().name());
        assertEquals(url + "/", ref.root().toString());
        assertNull(ref.root().parent());
    }

    @Test
    public void setThenListensToValue() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, map("name", "pen", "count", 2));
        Answers values = new Answers();
        ref.on(Query.Event.VALUE, values);
        DataSnapshot snapshot = values.<Event>next().snapshot();
        Item item = snapshot.value(Item.class);
        assertEquals("pen", item.name);
        assertEquals(2, item.count);

        write(ref, Arrays.asList("a", "b"));
        // The server keeps the array as an object keyed by index. The same snapshot therefore
        // reads as the list [a, b] and as the map {0=a, 1=b}.
        snapshot = values.<Event>next().snapshot();
        assertEquals(Arrays.asList("a", "b"), snapshot.valueList(String.class));
        assertEquals(map("0", "a", "1", "b"), snapshot.valueMap(String.class));
    }

    @Test
    public void updateMergesChildren() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, map("name", "pen", "count", 2));
        Answers answers = new Answers();
        // update writes only count and color, so name keeps its earlier value.
        ref.update(map("count", 3, "color", "red"), answers);
        assertEquals("done", answers.next());
        ref.once(Query.Event.VALUE, answers);
        Map<String, Object> value = answers.<Event>next().snapshot().valueMap(Object.class);
        assertEquals("pen", value.get("name"));
        // Values come back as Object, so the count is read through Number without relying on its
        // exact numeric class.
        assertEquals(3, ((Number) value.get("count")).intValue());
        assertEquals("red", value.get("color"));
    }

    @Test
    public void removeDeletesData() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, "pen");
        Answers values = new Answers();
        ref.on(Query.Event.VALUE, values);
        assertEquals("pen", values.value());
        Answers answers = new Answers();
        ref.remove(answers);
        assertEquals("done", answers.next());
        // The removal sends the listener a null value, which value() returns as null.
        assertNull(values.value());
    }

    @Test
    public void pushAddsChildrenInOrder() throws Exception {
        Webcom list = new Webcom(url + "/list");
        Answers added = new Answers();
        list.on(Query.Event.CHILD_ADDED, added);
        Answers first = new Answers();
        Answers second = new Answers();
        // push returns the new child's reference at once, before its write completes. The names
        // sort in push order, which the compareTo check relies on.
        Webcom one = list.push("one", first);
        Webcom two = list.push("two", second);
        assertEquals("done", first.next());
        assertEquals("done", second.next());
        assertTrue(one.name().compareTo(two.name()) < 0);

        Event event = added.next();
        assertEquals("one", event.snapshot().value());
        assertEquals(one.name(), event.snapshot().name());
        // The first child has no sibling before it, so previous is null. The second names the
        // first as its previous sibling.
        assertNull(event.previous());
        event = added.next();
        assertEquals("two", event.snapshot().value());
        assertEquals(one.name(), event.previous());
    }

    @Test
    public void answersArriveWhileTheAppWrites() throws Exception {
        Webcom list = new Webcom(url + "/list");
        // A hundred listens, each drawing its own data message from the server, run alongside
        // three hundred pushes. Every push must still answer "done" within next()'s ten-second
        // wait.
        for (int i = 0; i < 100; i++) list.child("listened" + i).on(Query.Event.VALUE, new Answers());
        List<Answers> writes = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            writes.add(new Answers());
            list.push(i, writes.get(i));
        }
        for (Answers answers : writes) assertEquals("done", answers.next());
    }

    @Test
    public void reportsChangedAndRemovedChildren() throws Exception {
        // event names don't follow the device's locale: Turkish lowercases I to a dotless i
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            reportChangedAndRemovedChildren();
        } finally {
            // The default locale is restored in finally, so other tests in the same JVM run with
            // it even if this one fails.
            Locale.setDefault(locale);
        }
    }

    private void reportChangedAndRemovedChildren() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, map("a", 1, "b", 2, "c", 3));
        Answers changed = new Answers();
        Answers removed = new Answers();
        ref.on(Query.Event.CHILD_CHANGED, changed);
        ref.on(Query.Event.CHILD_REMOVED, removed);
        // With keys a, b and c, changing b fires CHILD_CHANGED with a as the previous child.
        write(ref.child("b"), 5);
        Event event = changed.next();
        assertEquals("b", event.snapshot().name());
        assertEquals(5, ((Number) event.snapshot().value()).intValue());
        assertEquals("a", event.previous());

        // Writing null removes a. The removed snapshot still carries the old value 1, and no
        // changed event comes with it.
        write(ref.child("a"), null);
        event = removed.next();
        assertEquals("a", event.snapshot().name());
        assertEquals(1, ((Number) event.snapshot().value()).intValue());
        assertTrue(changed.queue.isEmpty());
    }

    @Test
    public void onceTakesTheFirstEvent() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, "first");
        Answers answers = new Answers();
        ref.once(Query.Event.VALUE, answers);
        // once gives the first value and then detaches, so the second write adds nothing to the
        // queue.
        assertEquals("first", answers.value());
        write(ref, "second");
        assertTrue(answers.queue.isEmpty());
    }

    @Test
    public void offDetachesListeners() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        Answers value = new Answers();
        Answers added = new Answers();
        Answers other = new Answers();
        ref.on(Query.Event.VALUE, value);
        ref.on(Query.Event.CHILD_ADDED, added);
        ref.on(Query.Event.VALUE, other);
        // VALUE answers at once with null for the empty path, while CHILD_ADDED answers nothing
        // until a child exists.
        assertNull(value.value());
        assertNull(other.value());
        // the same callback elsewhere keeps listening whatever off is called on ref
        Webcom elsewhere = new Webcom(url + "/other");
        elsewhere.on(Query.Event.VALUE, value);
        assertNull(value.value());

        // off with an event and a callback removes only that pairing at ref. The same callback's
        // VALUE listen at elsewhere keeps working.
        ref.off(Query.Event.VALUE, value);
        write(ref.child("a"), 1);
        assertTrue(value.queue.isEmpty());
        assertEquals(1, ((Number) added.value()).intValue());
        // other still listens at ref and gets {a=1}.
        assertEquals(map("a", 1), other.<Event>next().snapshot().valueMap(Integer.class));
        write(elsewhere, 1);
        assertEquals(1, ((Number) value.value()).intValue());

        // off with only an event removes every VALUE callback left at ref, here other. CHILD_ADDED
        // is untouched.
        ref.off(Query.Event.VALUE);
        write(ref.child("b"), 2);
        assertTrue(other.queue.isEmpty());
        assertEquals(2, ((Number) added.value()).intValue());
        write(elsewhere, 2);
        assertEquals(2, ((Number) value.value()).intValue());

        // off with no arguments also removes the remaining CHILD_ADDED listener, while the
        // listener at elsewhere stays.
        ref.off();
        write(ref.child("c"), 3);
        assertTrue(added.queue.isEmpty());
        write(elsewhere, 3);
        assertEquals(3, ((Number) value.value()).intValue());
    }

    @Test
    public void navigatesSnapshots() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, map("a", map("b", 1), "c", "x"));
        Answers answers = new Answers();
        ref.once(Query.Event.VALUE, answers);
        DataSnapshot snapshot = answers.<Event>next().snapshot();
        // A slash in the child path walks two levels, and the child snapshot's ref points at
        // /item/a/b.
        assertEquals(1, ((Number) snapshot.child("a/b").value()).intValue());
        assertEquals("b", snapshot.child("a/b").name());
        assertEquals(url + "/item/a/b", snapshot.child("a/b").ref().toString());
        assertTrue(snapshot.hasChild("a/b"));
        assertFalse(snapshot.hasChild("a/z"));
        assertTrue(snapshot.hasChildren());
        assertFalse(snapshot.child("c").hasChildren());
        // numChildren counts direct children only, a and c. children lists them in key order.
        assertEquals(2, snapshot.numChildren());
        List<DataSnapshot> children = snapshot.children();
        assertEquals("a", children.get(0).name());
        assertEquals("x", children.get(1).value());

        // exportVal of a is written under copy, and reading copy/b back gives 1.
        write(ref.child("copy"), snapshot.child("a").exportVal());
        ref.child("copy/b").once(Query.Event.VALUE, answers);
        assertEquals(1, ((Number) answers.value()).intValue());
    }

    @Test
    public void onDisconnectRunsWhenTheConnectionCloses() throws Exception {
        Webcom ref = new Webcom(url + "/room");
        write(ref.child("status"), "online");
        Answers answers = new Answers();
        // The server keeps each onDisconnect write and acknowledges it at once. cancel on temp
        // then drops the writes kept at temp and below it.
        ref.child("status").onDisconnect().set("offline", answers);
        assertEquals("done", answers.next());
        ref.child("temp").onDisconnect().set("left", answers);
        assertEquals("done", answers.next());
        ref.child("temp").onDisconnect().cancel(answers);
        assertEquals("done", answers.next());
        Answers values = new Answers();
        ref.on(Query.Event.VALUE, values);
        assertEquals(map("status", "online"), values.<Event>next().snapshot().valueMap(String.class));

        // goOffline closes the connection, so the server applies the kept set on status. Once back
        // online the listener gets {status=offline} with no temp, because its write was cancelled.
        ref.goOffline();
        ref.goOnline();
        assertEquals(map("status", "offline"), values.<Event>next().snapshot().valueMap(String.class));
    }

    @Test
    public void offlineWriteReachesTheServerOnceOnline() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        write(ref, "before");
        ref.goOffline();
        Answers answers = new Answers();
        ref.set("after", answers);
        // A short wait shows that no completion arrives while offline.
        Thread.sleep(300);
        assertTrue(answers.queue.isEmpty());
        ref.goOnline();
        assertEquals("done", answers.next());
        ref.once(Query.Event.VALUE, answers);
        assertEquals("after", answers.value());
    }

    @Test
    public void reconnectsAfterAnUnaskedClose() throws Exception {
        Webcom ref = new Webcom(url + "/item");
        Answers values = new Answers();
        ref.on(Query.Event.VALUE, values);
        assertNull(values.value());
        Answers answers = new Answers();
        ref.onDisconnect().set("gone", answers);
        assertEquals("done", answers.next());
        // The server closes the connection without being asked. Idling the main looper advances
        // Robolectric's clock so the client's scheduled reconnect can run; each of the 50 rounds
        // moves the clock 200 ms and sleeps 20 ms.
        server.closeConnections();
        for (int i = 0; i < 50 && values.queue.isEmpty(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // The close applied the kept set, so the listen restored after reconnecting reads "gone".
        assertEquals("gone", values.value());
    }

    @Test
    public void identifiesQueriesByLocation() throws Exception {
        Webcom ref = new Webcom(url + "/a").child("b");
        assertEquals("/a/b", ref.queryObject().get("path"));
        // The identifier is the JSON of the query object, here holding only the path.
        assertEquals("{\"path\":\"/a/b\"}", ref.queryIdentifier());
    }

    @Test
    public void refusesBadInput() throws Exception {
        try {
            // A URL without a scheme is refused by the constructor itself.
            new Webcom("no scheme");
            fail();
        } catch (MalformedURLException expected) {
        }
        Map<String, Object> cyclic = map("a", 1);
        // The map holds itself. set without a callback throws at the call, and the message names
        // the path .self where the cycle was found.
        cyclic.put("self", cyclic);
        try {
            new Webcom(url + "/item").set(cyclic);
            fail();
        } catch (WebcomException e) {
            assertEquals("First argument contains a cyclic object value (.self)", e.getMessage());
        }
        // siblings that are equal, or the same object, make no cycle
        Map<String, Object> shared = map("x", 1);
        // This write must succeed, because none of these values contains itself.
        write(new Webcom(url + "/item"), map("a", map("x", 1), "b", map("x", 1), "c", shared, "d", shared));
    }

    @Test
    public void serverRefusalsReachOnErrorAndOnCancel() throws Exception {
        // The server refuses any path holding a dot with OPERATION_FAILED, so both the set and the
        // listen fail. Answers queues errors from onError and onCancel the same way, so one next()
        // reads either.
        Webcom ref = new Webcom(url + "/a.b");
        Answers answers = new Answers();
        ref.set(1, answers);
        assertEquals(WebcomError.Type.OPERATION_FAILED, answers.<WebcomError>next().getType());
        ref.on(Query.Event.VALUE, answers);
        assertEquals(WebcomError.Type.OPERATION_FAILED, answers.<WebcomError>next().getType());
    }
}
