/*
 * Rewrites game classes as they load. The entity and tile entity base classes gain a private
 * culled flag and the ICullable accessors. The entity and tile renderers get a check at the start
 * of their render method that returns early for culled objects and bumps Main's counters.
 * transform picks the patch by comparing both loader names against two known names per target, and
 * any throwable leaves the bytes as they were. Each patch parses the class into a ClassNode tree,
 * edits it and writes it back, and only the render patch recomputes frames.
 */
package com.github.norlarel.culling.asm.transformers;

import java.util.ArrayList;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class CullingClassTransformer implements IClassTransformer, Opcodes {

    //классы, которым вешаем ICullable; смотрим и по notch, и по srg имени
    private static final String ENTITY_NOTCH = "nn";
    private static final String ENTITY_SRG = "net.minecraft.entity.Entity";

    private static final String TILE_NOTCH = "asp";
    private static final String TILE_SRG = "net.minecraft.tileentity.TileEntity";

    //классы с методами рендеринга
    private static final String RENDER_MANAGER_NOTCH = "bgl";
    private static final String RENDER_MANAGER_SRG = "net.minecraft.client.renderer.entity.RenderManager";

    private static final String TILE_RENDERER_NOTCH = "bjd";
    private static final String TILE_RENDERER_SRG = "net.minecraft.client.renderer.tileentity.TileEntityRenderer";

    //функции рендеринга в замапленных нотациях
    private static final String RENDER_ENTITY_METHOD = "func_78719_a";
    private static final String RENDER_TILE_METHOD = "func_76949_a";

    private static final String ICULLABLE = "com/github/norlarel/culling/model/ICullable";
    private static final String MAIN = "com/github/norlarel/culling/Main";
    private static final String MAIN_DESC = "Lcom/github/norlarel/culling/Main;";

    //поле-флаг, добавляемое в класс
    private static final String CULLED_FIELD = "culled";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        //класса нет - нечего патчить
        if (bytes == null) return null;

        try {
            //лоадер передаёт имя - сверяем с обфусцированным и читабельным
            if (matches(name, transformedName, ENTITY_NOTCH, ENTITY_SRG)
                    || matches(name, transformedName, TILE_NOTCH, TILE_SRG)) {
                // Entity and tile entity share one patch, since both get the same flag and
                // accessors.
                return patchCullable(bytes);
            }
            if (matches(name, transformedName, RENDER_MANAGER_NOTCH, RENDER_MANAGER_SRG)) {
                // The counter names passed here must be int fields on Main, because the injected
                // GETFIELD and PUTFIELD refer to them by name only when the patched method runs.
                return patchRenderMethod(bytes, RENDER_ENTITY_METHOD, "culledEntities", "entities");
            }
            if (matches(name, transformedName, TILE_RENDERER_NOTCH, TILE_RENDERER_SRG)) {
                return patchRenderMethod(bytes, RENDER_TILE_METHOD, "culledTileEntities", "tileEntities");
            }
        } catch (Throwable t) {
            //патч не прокатил - отдаём класс без изменений
            System.out.println("[Culling] не смог пропатчить " + name + " (" + transformedName + "), класс оставлен как есть: " + t);
        }

        // Classes that match no target, and classes whose patching threw, come back as the
        // original bytes.
        return bytes;
    }

    private static boolean matches(String name, String transformedName, String notch, String srg) {
        // A class matches when either loader name equals either known form; for example, a name of
        // "bgl" matches the render manager pair whatever transformedName holds.
        return notch.equals(name) || notch.equals(transformedName) || srg.equals(name) || srg.equals(transformedName);
    }

    /**
     * реализует ICullable на классе через ASM
     * добавляем поле boolean culled
     * и аксессоры setCulled/isCulled
     */
    private byte[] patchCullable(byte[] bytes) {
        ClassNode classNode = loadClassNode(bytes);

        // Guards against a null interface list before contains and add are called on it.
        if (classNode.interfaces == null) {
            classNode.interfaces = new ArrayList<>();
        }
        // Returning here keeps the field and the accessors from being added twice to a class that
        // already implements ICullable.
        if (classNode.interfaces.contains(ICULLABLE)) {
            //интерфейс уже есть
            return bytes;
        }
        // The class's own internal name is the owner of the field accesses, so it matches
        // whichever name form the class was loaded under.
        String self = classNode.name;

        classNode.interfaces.add(ICULLABLE);

        //private boolean culled
        classNode.fields.add(new FieldNode(ACC_PRIVATE, CULLED_FIELD, "Z", null, null));

        //void setCulled(boolean v) { this.culled = v; }
        MethodNode setter = new MethodNode(ACC_PUBLIC, "setCulled", "(Z)V", null, new String[0]);
        setter.instructions.add(new VarInsnNode(ALOAD, 0));
        setter.instructions.add(new VarInsnNode(ILOAD, 1));
        setter.instructions.add(new FieldInsnNode(PUTFIELD, self, CULLED_FIELD, "Z"));
        setter.instructions.add(new InsnNode(RETURN));
        // Two stack slots hold this and the value, and two locals hold this and the parameter; the
        // COMPUTE_MAXS writer used for this patch recomputes them anyway.
        setter.maxStack = 2;
        setter.maxLocals = 2;
        classNode.methods.add(setter);

        //boolean isCulled() { return this.culled; }
        MethodNode getter = new MethodNode(ACC_PUBLIC, "isCulled", "()Z", null, new String[0]);
        getter.instructions.add(new VarInsnNode(ALOAD, 0));
        getter.instructions.add(new FieldInsnNode(GETFIELD, self, CULLED_FIELD, "Z"));
        getter.instructions.add(new InsnNode(IRETURN));
        // The getter needs one stack slot and one local, both for this.
        getter.maxStack = 1;
        getter.maxLocals = 1;
        classNode.methods.add(getter);

        // Written without frame computation, because the added methods have no branches and so
        // need no stack map frames.
        return writeClass(classNode);
    }

    /**
     * в начало метода рендеринга вставляется:
     *     if (((ICullable) тело).isCulled()) {
     *         Main.INSTANCE.culledCounter++;
     *         return;
     *     }
     *     Main.INSTANCE.totalCounter++;
     */
    private byte[] patchRenderMethod(byte[] bytes, String methodName,
                                     String culledCounterField, String totalCounterField) {
        ClassNode classNode = loadClassNode(bytes);

        // Only the first method with this name and an object-typed first parameter is patched, and
        // the break stops the loop there. If none matches, the class is still rewritten with no
        // changes.
        for (MethodNode methodNode : classNode.methods) {
            //смотрим по имени и дескриптору, только renderX(тело, ...)
            if (!methodNode.name.equals(methodName)) continue;
            Type[] args = Type.getArgumentTypes(methodNode.desc);
            // Skips overloads that have no arguments or a primitive first argument, since the cast
            // below needs a reference.
            if (args.length < 1 || args[0].getSort() != Type.OBJECT) continue;

            InsnList insnList = new InsnList();

            //первый аргумент - рендерящийся объект
            insnList.add(new VarInsnNode(ALOAD, 1));
            insnList.add(new TypeInsnNode(CHECKCAST, ICULLABLE));
            insnList.add(new MethodInsnNode(INVOKEINTERFACE, ICULLABLE, "isCulled", "()Z"));

            LabelNode notCulled = new LabelNode(new Label());

            // IFEQ jumps when isCulled returned 0 (false), so the code up to notCulled runs only
            // for culled objects.
            insnList.add(new JumpInsnNode(IFEQ, notCulled));

            insnList.add(new FieldInsnNode(GETSTATIC, MAIN, "INSTANCE", MAIN_DESC));
            // DUP keeps a second INSTANCE under the loaded counter for the PUTFIELD. Stack depth
            // peaks at three (INSTANCE, counter, 1), which is why maxStack is raised to 3 below.
            insnList.add(new InsnNode(DUP));
            insnList.add(new FieldInsnNode(GETFIELD, MAIN, culledCounterField, "I"));
            insnList.add(new InsnNode(ICONST_1));
            insnList.add(new InsnNode(IADD));
            insnList.add(new FieldInsnNode(PUTFIELD, MAIN, culledCounterField, "I"));

            // RETURN without a value ends the call before any of the original body runs, which
            // assumes the render method returns void.
            insnList.add(new InsnNode(RETURN));

            // Objects that are not culled land here and fall through into the original code after
            // the total counter is bumped. For example, 10 render calls with 3 culled add 3 to the
            // culled counter and 7 to the total counter.
            insnList.add(notCulled);
            //общий счётчик если не отсекли
            insnList.add(new FieldInsnNode(GETSTATIC, MAIN, "INSTANCE", MAIN_DESC));
            insnList.add(new InsnNode(DUP));
            insnList.add(new FieldInsnNode(GETFIELD, MAIN, totalCounterField, "I"));
            insnList.add(new InsnNode(ICONST_1));
            insnList.add(new InsnNode(IADD));
            insnList.add(new FieldInsnNode(PUTFIELD, MAIN, totalCounterField, "I"));

            // Inserting before the first existing instruction makes the check run ahead of
            // everything else in the method.
            methodNode.instructions.insertBefore(methodNode.instructions.getFirst(), insnList);
            // COMPUTE_FRAMES also recomputes the maxima, so this only sets a floor that covers the
            // three-slot increment.
            methodNode.maxStack = Math.max(methodNode.maxStack, 3);
            break;
        }

        // Frames are recomputed here because the inserted jump adds a branch target that needs a
        // stack map frame.
        return writeClass(classNode, true);
    }

    private ClassNode loadClassNode(byte[] bytes) {
        ClassNode classNode = new ClassNode();
        // Flags 0 keep the existing frames and debug info in the tree.
        new ClassReader(bytes).accept(classNode, 0);
        return classNode;
    }

    private byte[] writeClass(ClassNode classNode) {
        return writeClass(classNode, false);
    }

    private byte[] writeClass(ClassNode classNode, boolean computeFrames) {
        // COMPUTE_FRAMES goes through the overridden getCommonSuperClass, while COMPUTE_MAXS only
        // recomputes stack and local sizes.
        ClassWriter classWriter = computeFrames
                ? new FrameSafeClassWriter(ClassWriter.COMPUTE_FRAMES)
                : new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(classWriter);
        return classWriter.toByteArray();
    }

    //COMPUTE_FRAMES считает фреймы через getCommonSuperClass; грузим классы лоадером трансформера,
    //при любой ошибке считаем общим предком java/lang/Object
    private static final class FrameSafeClassWriter extends ClassWriter {

        FrameSafeClassWriter(int flags) {
            super(flags);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // Classes are resolved through the transformer's loader without being initialized,
            // because of the false argument, so their static initializers do not run while frames
            // are computed.
            ClassLoader loader = CullingClassTransformer.class.getClassLoader();
            try {
                Class<?> c1 = Class.forName(type1.replace('/', '.'), false, loader);
                Class<?> c2 = Class.forName(type2.replace('/', '.'), false, loader);
                // When one type is a supertype of the other, that type is the answer; for example,
                // Entity and a subclass of it yield Entity.
                if (c1.isAssignableFrom(c2)) return type1;
                if (c2.isAssignableFrom(c1)) return type2;
                // Interfaces have no superclass chain to walk, so Object is returned when either
                // side is one.
                if (c1.isInterface() || c2.isInterface()) {
                    return "java/lang/Object";
                }
                // Climbs c1's superclasses until one is assignable from c2, which ends at Object
                // at the latest.
                do {
                    c1 = c1.getSuperclass();
                } while (!c1.isAssignableFrom(c2));
                return c1.getName().replace('.', '/');
            } catch (Throwable t) {
                return "java/lang/Object";
            }
        }
    }
}
