/*
 * Regenerates the bodies of do$Action and get$SubscriberMethods in StaticSubscriberCenter from the
 * static subscriber methods gathered by ClassReWriter. Other methods pass through unchanged. For
 * each of the two methods, the new body goes to the downstream visitor and null is returned, so
 * the original instructions are dropped. The generated do$Action compares its first argument with
 * each method's key string and calls the matching static method with the second argument cast to
 * that method's event type. The array builder and the key format are shared with
 * SubscriberClassVisitor.
 */
package com.growingio.cp_plugin.visitor;

import com.growingio.cp_plugin.ClassReWriter;

import java.lang.reflect.Method;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class StaticSubscriberClassVisitor extends ClassVisitor {

    private final List<Method> staticMethods;
    private ClassReWriter classReWriter;

    public StaticSubscriberClassVisitor(ClassVisitor cv, List<Method> staticMethods, ClassReWriter classReWriter) {
        super(Opcodes.ASM5, cv);
        this.staticMethods = staticMethods;
        this.classReWriter = classReWriter;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        // The rewritten method keeps its original access and descriptor, so the generated code
        // must fit the existing signature.
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);

        boolean isDoAction = "do$Action".equals(name);
        boolean isGetSubscriberMethods = "get$SubscriberMethods".equals(name);
        if (!isDoAction && !isGetSubscriberMethods) {
            return methodVisitor;
        }

        GeneratorAdapter adapter = new GeneratorAdapter(methodVisitor, access, name, desc);
        if (isDoAction) {
            generateDoActionMethod(adapter);
        } else {
            SubscriberClassVisitor.getSubscribeMethodContent(adapter, staticMethods, classReWriter);

        }

        // Returning null makes the reader skip the original body, leaving only the generated one.
        return null;
    }


    /**
     * With methods A and B the chain is: if keyA equals arg0, call A and jump to exit; else if
     * keyB equals arg0, call B and jump to exit; with no match it falls through to exit and
     * returns.
     */
    void generateDoActionMethod(GeneratorAdapter adapter) {
        adapter.visitCode();
        final int size = staticMethods.size();
        Label exitLabel = new Label();
        for (int i = 0; i < size; i++) {
            Method method = staticMethods.get(i);

            // Throws IllegalStateException for a non-void subscriber before any code is emitted
            // for it.
            SubscriberClassVisitor.MethodAnnotation methodAnnotation = SubscriberClassVisitor.methodAnnotation(method);


            adapter.push(methodAnnotation.methodString);
            adapter.loadArg(0);
            // The key constant is the receiver, so a null first argument simply fails the
            // comparison.
            adapter.invokeVirtual(Type.getType(String.class), new org.objectweb.asm.commons.Method("equals", "(Ljava/lang/Object;)Z"));
            Label falseLabel = new Label();
            // IFEQ branches when equals left 0, i.e. on a mismatch.
            adapter.ifZCmp(Opcodes.IFEQ, falseLabel);
            adapter.loadArg(1);
            Class<?> eventTypeClass = method.getParameterTypes()[0];
            adapter.checkCast(Type.getType(eventTypeClass));
            String className = method.getDeclaringClass().getName().replace(".", "/");
            // e.g. event class a.b.Ev gives "(La/b/Ev;)V".
            String methodDesc = "(L" + eventTypeClass.getName().replace(".", "/") + ";)V";
            adapter.invokeStatic(Type.getType(className), new org.objectweb.asm.commons.Method(method.getName(), methodDesc));

            adapter.goTo(exitLabel);
            adapter.visitLabel(falseLabel);

        }
        adapter.visitLabel(exitLabel);
        adapter.visitInsn(Opcodes.RETURN);
        // Under COMPUTE_MAXS these values are ignored and recomputed.
        adapter.visitMaxs(2, 3);
        adapter.visitEnd();

    }
}
