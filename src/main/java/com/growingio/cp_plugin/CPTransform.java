/*
 * Android Transform that rewrites every class of the full project in one non-incremental pass. It
 * first gathers all directory and jar inputs plus the boot classpath into a class loader for a
 * single ClassReWriter. It then copies each directory file by file and each jar entry by entry
 * into the pipeline's output locations, rewriting the classes on the way. StaticSubscriberCenter,
 * for which rewriteClass returns null, is put aside and written last with rewriteEventCenterClass.
 * CPPlugin must call setBootClassPath before the pipeline runs transform.
 */
package com.growingio.cp_plugin;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.SecondaryFile;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;

public class CPTransform extends Transform {
    private final String TAG = "CPTransform:";
    /**
     * Returned by getName as the name under which the pipeline registers this transform.
     */
    private final String NAME = "aptlearn";

    /**
     * Set by CPPlugin after evaluation. The transform iterates it, so it must be non-null by then.
     */
    private List<File> bootClassPath;
    private PluginConfig pluginConfig;

    public CPTransform(Project project, PluginConfig pluginConfig ) {
        super();
        LogUtil.init(project.getLogger());
        this.pluginConfig = pluginConfig;
    }

    public void setBootClassPath(List<File> bootClassPath) {
        this.bootClassPath = bootClassPath;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return super.getOutputTypes();
    }

    @Override
    public Set<? super QualifiedContent.Scope> getReferencedScopes() {
        return super.getReferencedScopes();
    }

    @Override
    public Collection<SecondaryFile> getSecondaryFiles() {
        return super.getSecondaryFiles();
    }

    @Override
    public Collection<File> getSecondaryFileOutputs() {
        return super.getSecondaryFileOutputs();
    }

    @Override
    public Collection<File> getSecondaryDirectoryOutputs() {
        return super.getSecondaryDirectoryOutputs();
    }

    @Override
    public Map<String, Object> getParameterInputs() {
        return super.getParameterInputs();
    }

    @Override
    public void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {
        Collection<TransformInput> inputs = transformInvocation.getInputs();
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        analysisInputs(inputs, outputProvider);
    }

    private void analysisInputs(Collection<TransformInput> inputs, TransformOutputProvider outputProvider)
            throws IOException {
        ClassReWriter classReWriter = new ClassReWriter();
        File eventBusJarOutFile = null, eventBusJarInputFile = null;
        File eventCenterClassFile = null, eventCenterOutFile = null;
        List<URL> urlList = new ArrayList<>();
        // URLs are gathered before anything is rewritten, so the loader can resolve classes from
        // every input, not just those already processed.
        for (TransformInput input: inputs) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                urlList.add(directoryInput.getFile().toURL());
            }
            for (JarInput jarInput : input.getJarInputs()) {
                urlList.add(jarInput.getFile().toURL());
            }
        }

        for (File file: bootClassPath) {
            urlList.add(file.toURL());
        }

        URL[] urls = new URL[urlList.size()];
        urlList.toArray(urls);
        URLClassLoader urlClassLoader = new URLClassLoader(urls, CPTransform.class.getClassLoader());
        classReWriter.setClassLoader(urlClassLoader);

        for (TransformInput input: inputs) {
            // 遍历directoryInputs二进制文件
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                File outDir = outputProvider.getContentLocation(
                        directoryInput.getName(),
                        directoryInput.getContentTypes(),
                        directoryInput.getScopes(),
                        Format.DIRECTORY
                );
                outDir.mkdirs();
                String outDirPath = outDir.getAbsolutePath();
                String inputDirPath = directoryInput.getFile().getAbsolutePath();
                for (File classFile : FileUtils.getAllFiles(directoryInput.getFile())) {
                    // Keeps the leading separator. With input /b/classes and file
                    // /b/classes/com/a/A.class this gives /com/a/A.class, and new File(outDir,
                    // that) resolves to outDir/com/a/A.class.
                    String relativeClassPath = classFile.getAbsolutePath().substring(inputDirPath.length());
                    File outFile = new File(outDirPath, relativeClassPath);
                    outFile.getParentFile().mkdirs();
                    try(FileInputStream fileInputStream = new FileInputStream(classFile);
                        FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                        byte[] classBytes = IOUtils.toByteArray(fileInputStream);
                        // Non-class files are copied byte for byte.
                        if (relativeClassPath.endsWith(".class")) {
                            classBytes = classReWriter.rewriteClass(classBytes, pluginConfig);
                        }
                        // StaticSubscriberCenter comes back as null; it is written below.
                        if (classBytes == null) {
                            eventCenterClassFile = classFile;
                            eventCenterOutFile = outFile;
                        }
                        // Commons IO writes nothing for a null array, so StaticSubscriberCenter's
                        // output file is created empty here and filled in after all inputs are
                        // done.
                        IOUtils.write(classBytes, fileOutputStream);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            for (JarInput jarInput : input.getJarInputs()) {
                // The md5 of the absolute path gives every jar a distinct, repeatable output name,
                // even when two jars share a file name.
                String hexName = DigestUtils.md5Hex(jarInput.getFile().getAbsolutePath());
                File out = outputProvider.getContentLocation(
                        hexName,
                        jarInput.getContentTypes(),
                        jarInput.getScopes(),
                        Format.JAR
                );
                out.getParentFile().mkdirs();
                if (!transformJarFile(jarInput.getFile(), out, false, classReWriter)) {
                    System.out.println("GIO: found eventBus jar: "+out);
                    // This output already holds the jar's other classes rewritten, so it is the
                    // input of the event-center pass.
                    eventBusJarInputFile = new File(out.getPath() + ".tmp");
                    // Moved aside so the second pass can read it while writing back to the
                    // original output location.
                    FileUtils.renameTo(out, eventBusJarInputFile);
                    eventBusJarOutFile = out;
                }
            }
        }

        // The failing jar is processed again with the event-center rewrite, after every other
        // input has gone through the same ClassReWriter. So is a StaticSubscriberCenter found in
        // a directory.
        if (eventBusJarInputFile != null) {
            // Unlike the library pass, every class entry here goes through
            // rewriteEventCenterClass, not just StaticSubscriberCenter.
            transformJarFile(eventBusJarInputFile, eventBusJarOutFile, true, classReWriter);
            FileUtils.delete(eventBusJarInputFile);
        }
        if (eventCenterClassFile != null) {
            // Reads the untouched input class, because the matching output file was left empty.
            byte[] classBytes = Files.readAllBytes(eventCenterClassFile.toPath());
            Files.write(eventCenterOutFile.toPath(), classReWriter.rewriteEventCenterClass(classBytes, pluginConfig));
        }
        urlClassLoader.close();
    }

    /**
     * Returns false when any class entry came back null from the rewriter. The rest of the jar is
     * still written.
     */
    private boolean transformJarFile(File inputJarFile, File outputFile, boolean isEventBusJar,
                                ClassReWriter classReWriter) {
        boolean hasEventCenter = false;
        try (JarInputStream inJar = new JarInputStream(
                new FileInputStream(inputJarFile)
        );
        JarOutputStream outJar = new JarOutputStream(
                new FileOutputStream(outputFile)
        )) {
            JarEntry jarEntry;
            // A manifest that JarInputStream reads up front is not returned here, so it is not
            // copied to the output jar.
            while ((jarEntry = inJar.getNextJarEntry()) != null) {
                outJar.putNextEntry(copyEntry(jarEntry));
                if (jarEntry.getName().endsWith(".class")) {
                    byte[] original = IOUtils.toByteArray(inJar), bytes;
                    if (isEventBusJar) {
                        bytes = classReWriter.rewriteEventCenterClass(original, pluginConfig);
                    } else {
                        bytes = classReWriter.rewriteClass(original, pluginConfig);
                    }
                    // 如果无法处理字节码，返回false。暂时认为这是eventBus的特例
                    // StaticSubscriberCenter keeps its original bytes here, the rest of the jar is
                    // still rewritten, and false is returned at the end.
                    if (bytes == null) {
                        hasEventCenter = true;
                        bytes = original;
                    }
                    // An empty result leaves the entry empty, because the input was already read
                    // to the entry's end and the copy adds nothing.
                    if (bytes.length > 0) {
                        outJar.write(bytes);
                    } else {
                        IOUtils.copy(inJar, outJar);
                    }
                } else {
                    IOUtils.copy(inJar, outJar);
                }

            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return !hasEventCenter;
    }

    /**
     * Copies only name, extra and comment. Size, CRC and compressed size are recomputed for the
     * new bytes, which may differ in length from the original, and the entry time becomes the
     * write time.
     */
    private ZipEntry copyEntry(ZipEntry entry) {
        ZipEntry result = new ZipEntry(entry.getName());
        result.setExtra(entry.getExtra());
        result.setComment(entry.getComment());
        return result;
    }

    @Override
    public boolean isCacheable() {
        return super.isCacheable();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class content is consumed; resources are not passed to this transform.
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // Takes the project, subprojects and external libraries, so anything not written to an
        // output location above would be missing from the build.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Each run receives every input again and rewrites all of it.
        return false;
    }
}
