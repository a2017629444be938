/*
 * Runs class files from the test classpath through ClassReWriter, with transform packages covering
 * this test's nested classes and the android package, and checks what comes back. Rewritten bytes
 * are defined in a throwaway class loader and called through Subscriber, so the added methods
 * actually run. Static subscribers are expected to be gathered by rewriteClass and to appear in a
 * later rewriteEventCenterClass call, so that order of calls matters.
 */
package com.growingio.cp_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.fixture.IgnoredListener;
import com.growingio.cp_annotation.Subscribe;
import com.growingio.eventcenter.bus.SubscriberMethod;
import com.growingio.eventcenter.bus.meta.StaticSubscriberCenter;
import com.growingio.eventcenter.bus.meta.Subscriber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

public class ClassReWriterTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh rewriter with nothing
     * collected.
     */
    private final ClassReWriter reWriter = new ClassReWriter();
    private final PluginConfig config = new PluginConfig();

    public static class Listener {
        public Object received;

        @Subscribe
        public void onText(String text) {
            received = text;
        }
    }

    abstract static class AbstractListener {
        @Subscribe
        public void onText(String text) {
        }
    }

    public static class StaticListener {
        @Subscribe
        public static void onText(String text) {
        }
    }

    public static class NonVoidListener {
        @Subscribe
        public int onText(String text) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        CPExtension extension = new CPExtension();
        // This entry covers the nested listeners, because
        // com/growingio/cp_plugin/ClassReWriterTest$Listener starts with this name once dots
        // become slashes; the android entry covers IgnoredListener.
        extension.transformPackages.add(ClassReWriterTest.class.getName());
        extension.transformPackages.add("android");
        config.setCPExtension(extension);
        reWriter.setClassLoader(getClass().getClassLoader());
    }

    @Test
    public void classesThatAreNotRewrittenComeBackUnchanged() throws IOException {
        byte[] ignored = bytes(IgnoredListener.class);
        // assertSame demands the very input array back, not an equal copy; NonVoidListener's
        // subscriber returns int.
        assertSame(ignored, reWriter.rewriteClass(ignored, config));
        byte[] nonVoid = bytes(NonVoidListener.class);
        assertSame(nonVoid, reWriter.rewriteClass(nonVoid, config));
        // The center gives null here; its bytes come from rewriteEventCenterClass instead.
        assertNull(reWriter.rewriteClass(bytes(StaticSubscriberCenter.class), config));
    }

    @Test
    public void staticSubscribersAreCollectedForTheCenter() throws Exception {
        byte[] staticOnly = bytes(StaticListener.class);
        // The class is returned as is, yet its static onText must be remembered for the center
        // built below.
        assertSame(staticOnly, reWriter.rewriteClass(staticOnly, config));

        byte[] center = reWriter.rewriteEventCenterClass(bytes(StaticSubscriberCenter.class), config);
        Subscriber subscriber = (Subscriber) define(StaticSubscriberCenter.class, center).newInstance();
        SubscriberMethod[] methods = subscriber.get$SubscriberMethods();
        assertEquals(1, methods.length);
        // Static entries carry the owner's binary name, e.g.
        // #com.growingio.cp_plugin.ClassReWriterTest$StaticListener#onText(java.lang.String, with
        // no closing parenthesis.
        assertEquals("#" + StaticListener.class.getName() + "#onText(java.lang.String",
                methods[0].methodString);
    }

    @Test
    public void rewrittenClassKeepsItsAccessFlags() throws IOException {
        byte[] original = bytes(AbstractListener.class);
        ClassReader rewritten = new ClassReader(reWriter.rewriteClass(original, config));
        // The expected flags are the original plus ACC_SUPER, and every other bit must match: an
        // original 0x0400 must come back as 0x0420.
        assertEquals(new ClassReader(original).getAccess() | Opcodes.ACC_SUPER, rewritten.getAccess());
        assertEquals(Opcodes.ACC_ABSTRACT, rewritten.getAccess() & Opcodes.ACC_ABSTRACT);
    }

    @Test
    public void unknownMethodStringReachesNoSubscriber() throws Exception {
        byte[] rewritten = reWriter.rewriteClass(bytes(Listener.class), config);
        Class<?> listenerClass = define(Listener.class, rewritten);
        Object listener = listenerClass.newInstance();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally restores System.out even if do$Action throws, so later output is not
        // swallowed.
        System.setOut(new PrintStream(printed, true));
        try {
            ((Subscriber) listener).do$Action("#onOther(java.lang.String", "text");
        } finally {
            System.setOut(out);
        }
        // The unknown name must not fall through to onText, so received stays null.
        assertNull(listenerClass.getField("received").get(listener));
        assertTrue(printed.toString().contains("No such method to delegate"));
    }

    private static byte[] bytes(Class<?> type) throws IOException {
        // getName keeps the $ of nested classes, which gives paths like
        // /com/growingio/cp_plugin/ClassReWriterTest$Listener.class.
        return IOUtils.toByteArray(type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class"));
    }

    private static Class<?> define(Class<?> type, byte[] bytes) {
        // A new loader per call lets one class name be defined in several tests. Subscriber still
        // resolves through the parent, which is why the result can be cast to the test's own
        // Subscriber.
        return new ClassLoader(ClassReWriterTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(type.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }
}
