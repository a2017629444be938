/*
 * Makes a class with public instance subscriber methods implement the Subscriber interface and
 * appends two generated public methods. All three changes happen in visitEnd, after the original
 * members have been copied. do$Action(String, Object) routes a key string to the matching instance
 * method. get$SubscriberMethods returns a SubscriberMethod array holding each method's name, event
 * class, key, thread mode, priority and sticky flag. visit records the class header so
 * addInterface can send it again and the generated calls can name the class. methodAnnotation and
 * getSubscribeMethodContent are also used by StaticSubscriberClassVisitor, keeping both sides on
 * one key format.
 */
package com.growingio.cp_plugin.visitor;

import com.growingio.cp_plugin.ClassReWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class SubscriberClassVisitor extends ClassVisitor {
    private static String TAG = "CPPlugin.SubscriberClassVisitor";

    private static final String SUBSCRIBER_INTERFACE_NAME = "com/growingio/eventcenter/bus/meta/Subscriber";
    private static final String DO_ACTION_METHOD_NAME = "do$Action";
    private static final String DO_ACTION_METHOD_DESC = "(Ljava/lang/String;Ljava/lang/Object;)V";
    private static final String GET_SUBSCRIBE_METHOD_METHOD_NAME = "get$SubscriberMethods";
    private static final String SUBSCRIBER_METHOD_CLASS_NAME = "com/growingio/eventcenter/bus/SubscriberMethod";

    /**
     * Header values captured in visit; addInterface re-emits them with an extended interface list.
     */
    private String className;
    private int version;
    private int access;
    private String signature;
    private String superName;
    private String[] interfaces;
    /**
     * Each method must take at least one parameter: its first parameter type is read as the event
     * type, and zero parameters throw ArrayIndexOutOfBoundsException.
     */
    private List<Method> subscriberMethods;
    private ClassReWriter classReWriter;


    public SubscriberClassVisitor(ClassVisitor cv, List<Method> subscriberMethods, ClassReWriter classReWriter) {
        super(Opcodes.ASM5, cv);
        this.subscriberMethods = subscriberMethods;
        this.classReWriter = classReWriter;
    }


    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        this.version = version;
        this.access = access;
        this.signature = signature;
        this.interfaces = interfaces;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }



    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        // All additions must come before super.visitEnd, which closes the class.
        addInterface();
        addDoActionMethod();
        addGetSubscriberMethodFunction();
        super.visitEnd();
    }


    /**
     * add the Subscriber interface unless the class already implements it
     */
    private void addInterface() {
        List<String> interfaces_tmp = new ArrayList<>();

        // The header may carry a null or empty interface array.
        if (interfaces != null && interfaces.length > 0) {
            interfaces_tmp.addAll(Arrays.asList(interfaces));
        }

        if(interfaces_tmp.contains(SUBSCRIBER_INTERFACE_NAME)) {
            return;
        }
        interfaces_tmp.add(SUBSCRIBER_INTERFACE_NAME);
        String[] inters = new String[interfaces_tmp.size()];
        interfaces_tmp.toArray(inters);
        // Sending the header again replaces the interface list; the class keeps its own access
        // flags, plus ACC_SUPER.
        super.visit(version, access | Opcodes.ACC_SUPER, className, signature, superName, inters);
        System.out.println(TAG + ":add Interface for class:" + className);
    }


    /**
     * add get$SubscriberMethods method
     */
    private void addGetSubscriberMethodFunction() {
        String desc;
        // Yields "()[Lcom/growingio/eventcenter/bus/SubscriberMethod;".
        desc = "()[L" + SUBSCRIBER_METHOD_CLASS_NAME + ";";

        MethodVisitor methodVisitor = super.visitMethod(Opcodes.ACC_PUBLIC, GET_SUBSCRIBE_METHOD_METHOD_NAME, desc, null, null);

        GeneratorAdapter adapter = new GeneratorAdapter(methodVisitor, Opcodes.ACC_PUBLIC, GET_SUBSCRIBE_METHOD_METHOD_NAME, desc);

        getSubscribeMethodContent(adapter, subscriberMethods, classReWriter);


    }

    /**
     * Builds a new array of n entries. For each entry it duplicates the array, pushes the index,
     * creates a SubscriberMethod, and pushes the constructor arguments. It then invokes the
     * constructor and stores the object at that index, and finally returns the array. An empty
     * list yields a zero-length array.
     */
    static void getSubscribeMethodContent(GeneratorAdapter adapter, List<Method> subscriberMethods, ClassReWriter classReWriter) {
        adapter.visitCode();
        final int size = subscriberMethods.size();
        Type subscriberMethodType = Type.getType(SUBSCRIBER_METHOD_CLASS_NAME);
        adapter.push(size);
        adapter.newArray(subscriberMethodType);
        for (int i = 0; i < size; i++) {
            Method method = subscriberMethods.get(i);
            adapter.dup();
            adapter.push(i);
            adapter.newInstance(subscriberMethodType);
            adapter.dup();
            adapter.push(method.getName());
            Class eventType = method.getParameterTypes()[0];
            // Pushed as a class constant, so the generated code loads the event class itself.
            adapter.push(Type.getType(eventType));
            MethodAnnotation annotation = methodAnnotation(method);
            adapter.push(annotation.methodString);
            initAnnotationValue(adapter, method, classReWriter);

            // The descriptor order must match the pushes above: name, event Class, key, then
            // ThreadMode, int priority and boolean sticky from initAnnotationValue.
            adapter.invokeConstructor(subscriberMethodType, new org.objectweb.asm.commons.Method("<init>",
                    "(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;Lcom/growingio/eventcenter/bus/ThreadMode;IZ)V"));
            adapter.arrayStore(subscriberMethodType);
        }

        adapter.returnValue();
        adapter.visitMaxs(9, 1);
        adapter.visitEnd();
    }

    /**
     * The annotation type is known only as a Class loaded at runtime, so its values are read
     * reflectively. The thread mode becomes a GETSTATIC of the ThreadMode constant with the same
     * name. Any failure is printed and rethrown as a bare RuntimeException; inside rewriteClass
     * this is caught and the original bytes are kept.
     */
    private static void initAnnotationValue(GeneratorAdapter adapter, Method method, ClassReWriter classReWriter) {
        Class subscriberClass = classReWriter.getSubscriberClass();
        Object annotationObj = method.getAnnotation(subscriberClass);
        try {
            Method threadModeMethod = subscriberClass.getMethod("threadMode");
            Method stickyMethod = subscriberClass.getMethod("sticky");
            Method priorityMethod = subscriberClass.getMethod("priority");

            Enum threadMode = (Enum)threadModeMethod.invoke(annotationObj);
            String threadModeClassName = "com/growingio/eventcenter/bus/ThreadMode";

            Type threadModeType =  Type.getType(threadModeClassName);
            // GETSTATIC needs the field type as a descriptor in "L...;" form, unlike the owner
            // type.
            Type threadModeReturnType =  Type.getType("L" + threadModeClassName + ";");
            adapter.getStatic(threadModeType, threadMode.name(), threadModeReturnType);

            adapter.push(((Integer)priorityMethod.invoke(annotationObj)).intValue());
            adapter.push(((Boolean)stickyMethod.invoke(annotationObj)).booleanValue());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }




    /**
     * add do$Action method
     */
    private void addDoActionMethod() {
        // Local 0 is this, local 1 the key string and local 2 the event. For methods A and B it
        // emits: if key equals keyA, this.A((EA) event) and go to l3. Otherwise, if key equals
        // keyB, this.B((EB) event) and go to l3. Otherwise print "No such method to delegate". l3
        // then returns.
        MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, DO_ACTION_METHOD_NAME, DO_ACTION_METHOD_DESC, null, null);
        mv.visitCode();
        int size = subscriberMethods.size();
        Label l0 = new Label();
        Label l1 = new Label();
        Label l3 = new Label();
        for (int i = 0; i < size; i++) {

            MethodAnnotation annotation = methodAnnotation(subscriberMethods.get(i));
            if (i == 0) {
                l0 = new Label();
                mv.visitLabel(l0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(annotation.methodString);
                // Here the key argument is the receiver of equals, the reverse of the static
                // variant.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
                l1 = new Label();
                mv.visitJumpInsn(Opcodes.IFEQ, l1);
                Label l2 = new Label();
                mv.visitLabel(l2);

                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitTypeInsn(Opcodes.CHECKCAST, annotation.eventType);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, annotation.methodName, annotation.methodDesc, false);

                l3 = new Label();
                mv.visitJumpInsn(Opcodes.GOTO, l3);
            } else {
                // Binds the previous comparison's false branch here, so each failed match falls to
                // the next test.
                mv.visitLabel(l1);
                // Declares that locals and stack at this branch target are the same as in the
                // preceding frame.
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(annotation.methodString);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);

                Label l4 = new Label();
                mv.visitJumpInsn(Opcodes.IFEQ, l4);
                Label l5 = new Label();
                mv.visitLabel(l5);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitTypeInsn(Opcodes.CHECKCAST, annotation.eventType);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, annotation.methodName, annotation.methodDesc, false);
                mv.visitJumpInsn(Opcodes.GOTO, l3);
                // The new false label is kept for binding by the next iteration, or by the
                // no-match block after the loop.
                l1 = l4;
            }

        }

        mv.visitLabel(l1);
        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        mv.visitLdcInsn("No such method to delegate");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);


        mv.visitLabel(l3);
        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        mv.visitInsn(Opcodes.RETURN);
        Label l8 = new Label();
        mv.visitLabel(l8);
        // Debug entries for the three locals span the whole generated body, from l0 to l8.
        mv.visitLocalVariable("this", "L" + className + ";", null, l0, l8, 0);
        mv.visitLocalVariable("methodString", "Ljava/lang/String;", null, l0, l8, 1);
        mv.visitLocalVariable("event", "Ljava/lang/Object;", null, l0, l8, 2);
        mv.visitMaxs(2, 3);
        mv.visitEnd();
    }


    static class MethodAnnotation {
        public String methodName;
        public String methodDesc;
        public String methodString;
        public String eventType;
    }

    /**
     * For instance method onEvent(com.x.Ev), the key is "#onEvent(com.x.Ev" and the descriptor is
     * "(Lcom/x/Ev;)V". The same method declared static in com.x.Host gets the key
     * "#com.x.Host#onEvent(com.x.Ev". The parameter is read before the void check, so a method
     * with no parameters fails with ArrayIndexOutOfBoundsException rather than
     * IllegalStateException.
     */
    static MethodAnnotation methodAnnotation(Method method) {
        MethodAnnotation annotation = new MethodAnnotation();
        annotation.methodName  = method.getName();
        Class eventClass = method.getParameterTypes()[0];
        String eventClassName = eventClass.getName().replace(".", "/");
        if (method.getReturnType() != void.class) {
            throw new IllegalStateException("Subscriber method's return type must be void");
        }
        annotation.methodDesc  = "(L"+eventClassName+";)V";
        annotation.eventType = eventClassName;
        annotation.methodString =  "#" + annotation.methodName + "(" + eventClassName.replace("/", ".");

        if ((method.getModifiers() & Modifier.STATIC) != 0) {
            //static method
            String staticClassName = method.getDeclaringClass().getName();
            annotation.methodString =  "#" + staticClassName + annotation.methodString;
        }
        return annotation;
    }
}
