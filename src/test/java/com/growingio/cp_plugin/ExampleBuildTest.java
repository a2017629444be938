/*
 * Checks what the example Gradle build produced: classes from the aptlearn transform output, the
 * compiled classes, and the library's packed archives. Transformed classes are loaded in an
 * isolated class loader and used only by reflection, because their Subscriber and annotation types
 * are distinct from those on the test classpath. Every test fails if the example build has not run
 * first.
 */
package com.growingio.cp_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.objectweb.asm.ClassReader;

/**
 * Reads what the example build (runExample, which the test task depends on) left behind.
 */
public class ExampleBuildTest {
    /**
     * These paths are relative to the working directory, so the tests expect to run from the
     * project root.
     */
    private static final String APP = "example/app/build/";
    private static final String SOURCE_APP = "example/source-app/build/";
    private static final String SUBSCRIBER = "com.growingio.eventcenter.bus.meta.Subscriber";

    private static ClassLoader transformOutput(String app) throws Exception {
        File[] outputs = new File(app + "intermediates/transforms/aptlearn/debug").listFiles();
        // listFiles gives null when the directory is missing, and this assertion turns that into a
        // readable failure.
        assertNotNull("aptlearn did not run", outputs);
        List<URL> urls = new ArrayList<>();
        for (File output : outputs) {
            // File.toURI ends a directory's URI with a slash, which URLClassLoader needs in order
            // to read the entry as a directory rather than as a jar.
            urls.add(output.toURI().toURL());
        }
        // A null parent leaves only the bootstrap loader behind it, so every app, events and
        // runtime class comes from the transform outputs and none from the test classpath.
        return new URLClassLoader(urls.toArray(new URL[0]), null);
    }

    private static Object value(Object owner, String field) throws Exception {
        return owner.getClass().getField(field).get(owner);
    }

    @Test
    public void applicationBuildRewritesSubscribers() throws Exception {
        assertTrue(new File(APP + "outputs/apk/debug/app-debug.apk").isFile());
        ClassLoader loader = transformOutput(APP);
        // do$Action is looked up on this loader's Subscriber, so it can be invoked on any
        // rewritten class from the same outputs.
        Method doAction = loader.loadClass(SUBSCRIBER).getMethod("do$Action", String.class, Object.class);

        Object app = loader.loadClass("com.example.app.MessageListener").newInstance();
        doAction.invoke(app, "#onMessage(java.lang.String", "hello");
        assertEquals("hello", value(app, "received"));

        Class<?> events = loader.loadClass("com.example.events.EventListener");
        Object listener = events.newInstance();
        // onNumber is marked ASYNC, yet the assertion expects received to be set by the time
        // invoke returns.
        doAction.invoke(listener, "#onNumber(java.lang.Integer", 7);
        assertEquals(7, value(listener, "received"));

        // Subscribe must come from the same loader, or getAnnotation would find nothing on the
        // rewritten methods.
        Class<? extends Annotation> subscribe = loader.loadClass("com.growingio.cp_annotation.Subscribe")
                .asSubclass(Annotation.class);
        Object[] methods = (Object[]) events.getMethod("get$SubscriberMethods").invoke(listener);
        assertEquals(2, methods.length);
        for (Object method : methods) {
            Class<?> eventType = (Class<?>) value(method, "eventType");
            String name = (String) value(method, "methodName");
            Annotation annotation = events.getMethod(name, eventType).getAnnotation(subscribe);
            assertEquals("#" + name + "(" + eventType.getName(), value(method, "methodString"));
            // The fields and the annotation members use two different ThreadMode enums, so values
            // are compared by toString: onText expects MAIN, 2, false and onNumber expects ASYNC,
            // 0, true.
            for (String member : Arrays.asList("threadMode", "priority", "sticky")) {
                Object expected = subscribe.getMethod(member).invoke(annotation);
                assertEquals(expected.toString(), value(method, member).toString());
            }
        }

        // StaticSubscriberCenter comes in the events jar here, and in a directory in source-app.
        for (ClassLoader output : Arrays.asList(loader, transformOutput(SOURCE_APP))) {
            Object center = output.loadClass("com.growingio.eventcenter.bus.meta.StaticSubscriberCenter").newInstance();
            // Static subscribers are addressed with the owner class between two hashes, unlike the
            // instance strings above.
            center.getClass().getMethod("do$Action", String.class, Object.class)
                    .invoke(center, "#com.example.events.StaticListener#onText(java.lang.String", "static");
            // Each output loader defines its own StaticListener, so this static field holds only
            // that build's delivered value.
            Field received = output.loadClass("com.example.events.StaticListener").getField("received");
            assertEquals("static", received.get(null));
        }
    }

    @Test
    public void transformPackagesLeaveOtherClassesAsCompiled() throws Exception {
        String outside = "com/example/outside/OutsideListener.class";
        byte[] compiled = Files.readAllBytes(new File(APP + "intermediates/classes/debug/" + outside).toPath());
        // ClassLoader resource names take no leading slash, unlike the Class-relative lookup in
        // ClassReWriterTest.
        assertArrayEquals(compiled, IOUtils.toByteArray(transformOutput(APP).getResourceAsStream(outside)));
    }

    @Test
    public void libraryAssembleAarPacksRewrittenClasses() throws Exception {
        File output = new File("example/lib/build/outputs/cpplugin");
        // try-with-resources closes each archive even when an assertion fails.
        try (ZipFile aar = new ZipFile(new File(output, "cpplugin.aar"))) {
            assertNotNull(aar.getEntry("classes.jar"));
            assertNotNull(aar.getEntry("AndroidManifest.xml"));
        }
        try (ZipFile jar = new ZipFile(new File(output, "cpplugin.jar"))) {
            ClassReader events = new ClassReader(
                    jar.getInputStream(jar.getEntry("com/example/events/EventListener.class")));
            // ClassReader reports interfaces as internal names, hence the dots in SUBSCRIBER
            // become slashes.
            assertTrue(Arrays.asList(events.getInterfaces()).contains(SUBSCRIBER.replace('.', '/')));
        }
    }
}
