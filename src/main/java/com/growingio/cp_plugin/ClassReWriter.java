/*
 * Rewrites compiled class bytes with ASM so that classes whose public methods carry the Subscribe
 * annotation gain generated dispatch code. rewriteClass filters classes by the config and by
 * ignored package prefixes, then loads each class through the supplied class loader and splits its
 * annotated methods in two. Instance methods are rewritten at once through SubscriberClassVisitor.
 * Static methods pile up in a shared list that rewriteEventCenterClass later writes into
 * StaticSubscriberCenter. setClassLoader must be called before rewriteClass, and
 * rewriteEventCenterClass only sees static methods from classes already passed through
 * rewriteClass.
 */
package com.growingio.cp_plugin;

import com.growingio.cp_plugin.visitor.StaticSubscriberClassVisitor;
import com.growingio.cp_plugin.visitor.SubscriberClassVisitor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ClassReWriter {
    private static final String TAG = "CPPlugin.ClassReWriter";

    /**
     * Prefixes are compared with plain startsWith against the slash-separated internal name, so
     * "java" also excludes names such as "javax/...".
     */
    private static String[] IGNORE_PACKAGES = new String[]{"java", "android", "com/android"};
    /**
     * Loaded lazily on the first class that reaches the reflection step, then reused; the visitors
     * read it through getSubscriberClass to fetch annotation values.
     */
    private volatile Class subscriberClass;
    /**
     * Grows across every rewriteClass call and is never cleared here; rewriteEventCenterClass
     * consumes it.
     */
    private List<Method> staticSubscribeMethods = new ArrayList<>();
    private ClassLoader classLoader;

    public Class getSubscriberClass() {
        return subscriberClass;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public byte[] rewriteClass(byte[] classFileBuffer, PluginConfig pluginConfig) {
        ClassReader classReader = new ClassReader(classFileBuffer);
        String className = classReader.getClassName();

        if (!pluginConfig.isTransFormClass(className)) {
            return classFileBuffer;
        }

        for (String ignore : IGNORE_PACKAGES) {
            if (className.startsWith(ignore)) {
                return classFileBuffer;
            }
        }

        if (className.equals(PluginConfig.STATIC_SUBSCRIBER_CENTER)) {
            // skip StaticSubscriberCenter, it is written in rewriteEventCenterClass
            return null;
        }


        // loadClass needs the binary name, e.g. "a/b/C" becomes "a.b.C".
        String dotClassName = className.replace("/", ".");

        //find if any method has subscribe annotation
        try {
            if (subscriberClass == null) {
                subscriberClass = classLoader.loadClass("com.growingio.cp_annotation.Subscribe");
            }
            Class classZ = classLoader.loadClass(dotClassName);

            // getMethods yields public methods only, inherited ones included, so non-public
            // annotated methods are never collected.
            Method[] methods = classZ.getMethods();
            List<Method> subscribeMethods = new ArrayList<>();
            for (Method method : methods) {
                if (method.getAnnotation(subscriberClass) != null) {
                    if ((method.getModifiers() & Modifier.STATIC) != 0) {
                        //static method, generated into StaticSubscriberCenter's do$Action
                        staticSubscribeMethods.add(method);
                    } else {
                        subscribeMethods.add(method);
                    }
                }
            }
            // A class with only static subscribers comes back unchanged, though its static methods
            // stay recorded above.
            if (subscribeMethods.isEmpty()) {
                return classFileBuffer;
            }

            return realRewriteClass(classReader, subscribeMethods, dotClassName);
        } catch (Throwable e) {
            System.out.println("rewriteClass exception: " + className);
            e.printStackTrace();
            return classFileBuffer;
        }
    }


    private byte[] realRewriteClass(ClassReader classReader, List<Method> subscribeMethods, String className) {
        //has subscribe methods
        System.out.println("GIO: attach doAction for:  " + className);
        ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);

        SubscriberClassVisitor classVisitor = new SubscriberClassVisitor(classWriter, subscribeMethods, this);
        // Existing stack map frames are dropped on read, and COMPUTE_MAXS recomputes only max
        // stack and locals.
        classReader.accept(classVisitor, ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
        return classWriter.toByteArray();
    }

    public byte[] rewriteEventCenterClass(byte[] classFileBuffer, PluginConfig pluginConfig) {
        ClassReader classReader = new ClassReader(classFileBuffer);
        String className = classReader.getClassName();

        // Every other class passes through untouched; only StaticSubscriberCenter gets its bodies
        // regenerated.
        if (PluginConfig.STATIC_SUBSCRIBER_CENTER.equals(className)) {
            System.out.println("GIO: found StaticSubscriberCenter, and generate code automatically, and static method: " + staticSubscribeMethods.size());
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            StaticSubscriberClassVisitor classVisitor = new StaticSubscriberClassVisitor(classWriter, staticSubscribeMethods, this);
            classReader.accept(classVisitor, ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
            return classWriter.toByteArray();
        }
        return classFileBuffer;
    }
}
