/*
 * Builds a jar and an aar of rewritten classes for an Android library project. transform() first
 * runs determineOutput to recreate the staging directories. It then extracts every class from the
 * debug variant's compile classpath into one directory, sending each through a single
 * ClassReWriter whose class loader sees the runtime, compile and boot classpaths. The jar whose
 * StaticSubscriberCenter could not be rewritten is remembered in a field and extracted again last.
 * createAarFile then packs the directory with the external zip command. currentClassReWriter and
 * eventBusJarFile hold state only for the length of one transform() call.
 */
package com.growingio.cp_plugin;

import com.android.build.gradle.LibraryPlugin;
import com.android.build.gradle.internal.publishing.AndroidArtifacts;
import com.android.build.gradle.internal.scope.VariantScope;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.gradle.api.file.FileCollection;
import org.gradle.api.logging.Logger;

public class CPLibraryTransform {
    private Project project;
    private Logger logger;
    private PluginConfig pluginConfig;
    private LibraryPlugin libraryPlugin;
    /**
     * Base name of the .jar and .aar written to the upload directory, so the default gives
     * cpplugin.jar and cpplugin.aar.
     */
    private String outputName = "cpplugin";
    /**
     * Created at the start of transform() and cleared at its end; transformJarFile relies on it
     * being set.
     */
    private ClassReWriter currentClassReWriter;
    private File classFileDirFile;
    private File uploadFileDirFile;
    private File aarFileDirFile;
    private static String INTER_MEDIATES_DIR = "intermediates";
    private static String INTER_MEDIATE_JARS = "intermediate-jars";
    /**
     * Set by transformJarFile whenever a jar returns false, so when several jars fail, the last
     * one read is the one kept.
     */
    private File eventBusJarFile;

    public CPLibraryTransform(Project project, Logger logger,
                              PluginConfig pluginConfig,
                              LibraryPlugin libraryPlugin) {
        this.project = project;
        this.logger = logger;
        this.pluginConfig = pluginConfig;
        this.libraryPlugin = libraryPlugin;
    }

    public void setClassFileDirFile(File classFileDirFile) {
        this.classFileDirFile = classFileDirFile;
    }

    /**
     * transform() calls determineOutput, which replaces this value with build/outputs/cpplugin.
     */
    public void setUploadFileDirFile(File outputFile) {
        this.uploadFileDirFile = outputFile;
    }

    public void setOutputName(String name) { this.outputName = name; }

    /**
     * Requires the build directory to exist. It deletes and recreates the upload, class and aar
     * staging directories, so classes from an earlier run can't leak into the archives.
     * createAarFile depends on this, because aarFileDirFile is set nowhere else.
     */
    public void determineOutput() throws IOException {
        logger.info("determineOutput");
        // Output directory for plugins is build/outputs/cpplugin.
        File buildOut = project.getBuildDir();
        if (!buildOut.exists()) {
            throw new IllegalStateException("buildOutput not exists");
        }
        File outputDir = new File(buildOut, "outputs");
        if (!outputDir.exists()) {
            outputDir.mkdir();
        }
        // The directory name is fixed; outputName only names the files written inside it.
        uploadFileDirFile = new File(outputDir, "cpplugin");
        if (uploadFileDirFile.exists()) {
            FileUtils.deleteDirectory(uploadFileDirFile);
        }
        uploadFileDirFile.mkdir();
        File midDir = new File(buildOut, INTER_MEDIATES_DIR);
        classFileDirFile = new File(midDir, "cpplugin-class");
        if (classFileDirFile.exists()) {
            FileUtils.deleteDirectory(classFileDirFile);
        }
        classFileDirFile.mkdir();
        logger.info("determineOutput: uploadFileDirsFile: {}, classFileDirFile: {}",
                uploadFileDirFile, classFileDirFile);
        // Staging layout for the aar, sitting beside the upload directory under outputs:
        // classes.jar, AndroidManifest.xml and an optional aidl folder.
        aarFileDirFile = new File(outputDir, "cpplugin-aar");
        if (aarFileDirFile.exists()) {
            FileUtils.deleteDirectory(aarFileDirFile);
        }
        aarFileDirFile.mkdir();
    }

    /**
     * Only the variant whose full name is "debug" is processed; the first match ends the search.
     * The StaticSubscriberCenter of the jar that failed in that pass is written afterwards with the
     * event-center rewrite. By then every other class has gone through the same ClassReWriter.
     */
    public void transform() {
        logger.info("transform");
        currentClassReWriter = new ClassReWriter();
        eventBusJarFile = null;
        try {
            determineOutput();
            List<VariantScope> allVariants = libraryPlugin.getVariantManager().getVariantScopes();
            for (VariantScope scope : allVariants) {
                if ("debug".equals(scope.getFullVariantName())) {
                    logger.info("found debug scope, and deal with it");
                    transformScope(scope);
                    break;
                }
            }
            if (eventBusJarFile != null) {
                transformJarFile(eventBusJarFile, true);
            }
            createAarFile();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
        currentClassReWriter = null;
        eventBusJarFile = null;
    }

    /**
     * Only the compile classpath is extracted. Runtime and boot classpath entries are added to the
     * class loader just so the rewriter can resolve types that the extracted classes refer to.
     */
    private void transformScope(VariantScope scope) throws Exception {
        FileCollection runTimeJarFiles = scope.getJavaClasspath(
                AndroidArtifacts.ConsumedConfigType.RUNTIME_CLASSPATH,
                AndroidArtifacts.ArtifactType.CLASSES
        );
        // 把可执行的文件加入到ClassLoader
        List<URL> urls = new ArrayList<>();
        for (File file : runTimeJarFiles) {
            if (file.exists()) {
                urls.add(file.toURL());
            }
        }
        FileCollection compilePathFiles = scope.getJavaClasspath(
                AndroidArtifacts.ConsumedConfigType.COMPILE_CLASSPATH,
                AndroidArtifacts.ArtifactType.CLASSES
        );
        for (File file : compilePathFiles) {
            if (file.exists()) {
                urls.add(file.toURL());
            }
        }
        // Boot classpath entries are added without an existence check, unlike the two variant
        // classpaths.
        for (File file : libraryPlugin.getExtension().getBootClasspath()) {
            urls.add(file.toURL());
        }
        URL[] urlArray = new URL[urls.size()];
        urls.toArray(urlArray);
        // Uses the plugin's own loader as parent, so classes the plugin itself depends on resolve
        // from there first.
        URLClassLoader classLoader = new URLClassLoader(urlArray, CPLibraryTransform.class.getClassLoader());
        currentClassReWriter.setClassLoader(classLoader);
        // Each existing entry is opened as a jar archive through transformJarFile.
        for (File file : compilePathFiles) {
            if (file.exists()) {
                transformJarFile(file, false);
            }
        }
        classLoader.close();
    }

    /**
     * For example, com/a/R.class and com/a/R$string.class match, while com/a/R$Inner.class does
     * not, because the pattern allows only lower-case suffixes. A root-level R.class with no slash
     * also does not match.
     */
    private boolean isRClass(String path) {
        // 查看路径是否为R.class
        return path.endsWith("/R.class") || Pattern.matches(".+/R\\$[a-z]+\\.class$", path);
    }

    /**
     * Returns false when the rewriter gives back a class as null or empty. That entry's file has
     * already been created, so it is left empty, and the later entries are still extracted. The
     * event-center pass writes StaticSubscriberCenter alone. Directories, R classes and non-class
     * entries are skipped and never written.
     */
    private boolean transformJarInputStream(JarInputStream jarInputStream, boolean isEventBusJar)
            throws IOException {
        boolean hasEventCenter = false;
        JarEntry jarEntry;
        while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
            if (jarEntry.isDirectory() || isRClass(jarEntry.getName())
                    || !jarEntry.getName().endsWith(".class")
                    || (isEventBusJar && !jarEntry.getName().equals(PluginConfig.STATIC_SUBSCRIBER_CENTER + ".class"))) {
                continue;
            }
            // The output path mirrors the entry name. The same class from two jars lands on one
            // file, and the later jar overwrites it.
            File currentFile = new File(classFileDirFile, jarEntry.getName());
            File parent = currentFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // Only logged: the FileOutputStream below truncates and rewrites the existing file.
            if (currentFile.exists()) {
                logger.error("{} class already exists", currentFile);
            }
            logger.error("current file: {}", currentFile);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(currentFile))) {
                if (jarEntry.getName().endsWith(".class")) {
                    // JarInputStream reports end of stream at the end of the current entry, so
                    // this reads just this class's bytes.
                    byte[] bytes = IOUtils.toByteArray(jarInputStream);
                    if (isEventBusJar) {
                        bytes = currentClassReWriter.rewriteEventCenterClass(bytes, pluginConfig);
                    } else {
                        bytes = currentClassReWriter.rewriteClass(bytes, pluginConfig);
                    }
                    // 如果无法处理字节码，返回false。暂时认为这是eventBus的特例
                    if (bytes == null || bytes.length <= 0) {
                        hasEventCenter = true;
                        continue;
                    }
                    IOUtils.write(bytes, os);
                }
                os.flush();
            }
        }
        return !hasEventCenter;
    }

    /**
     * In the event-center pass a false result only reassigns eventBusJarFile, which transform()
     * does not read again before clearing it.
     */
    void transformJarFile(File inputJarFile, boolean isEventBusJar) throws IOException {
        logger.info("transformJarFile: {}, and is last {}", inputJarFile, isEventBusJar);
        try (JarInputStream inJar = new JarInputStream(
                new FileInputStream(inputJarFile)
        )) {
            if (!transformJarInputStream(inJar, isEventBusJar)) {
                System.out.println("transformJarFile and found eventbus jar");
                //找到eventBusjar
                eventBusJarFile = inputJarFile;
            }
        }
    }

    /**
     * The class directory is zipped twice: once into the upload directory as outputName.jar and
     * once as classes.jar inside the aar staging directory. The aar is zipped last, so it includes
     * that classes.jar. With the default name, the results are build/outputs/cpplugin/cpplugin.jar
     * and cpplugin.aar.
     */
    void createAarFile() throws IOException, InterruptedException {
        // create jar file
        File outputJarFile = new File(uploadFileDirFile, outputName + ".jar");
        zipOrJar(outputJarFile, classFileDirFile, true);
        // create aar file
        File classesJarFile = new File(aarFileDirFile, "classes.jar");
        zipOrJar(classesJarFile, classFileDirFile, true);
        File manifestXMLFile = new File(aarFileDirFile, "AndroidManifest.xml");
        File originalXMLFile = project.file("src/main/AndroidManifest.xml");
        // The library's src/main/AndroidManifest.xml must exist, or copyFile throws and no aar is
        // produced.
        FileUtils.copyFile(originalXMLFile, manifestXMLFile);
        File aidlFileDir = new File(aarFileDirFile, "aidl");
        File originalAIDLFileDir = project.file("src/main/aidl");
        if (originalAIDLFileDir.exists()) {
            FileUtils.copyDirectory(originalAIDLFileDir, aidlFileDir);
        }
        File outputAarFile = new File(uploadFileDirFile, outputName + ".aar");
        zipOrJar(outputAarFile, aarFileDirFile, true);
        logger.info("createAar File complete: {}", uploadFileDirFile);
    }

    /**
     * Runs the command with dirFile as its working directory and "." as input, so archive paths
     * are relative, such as com/a/A.class. The command must be on the PATH, or start() throws
     * IOException.
     */
    private void zipOrJar(File outputFile, File dirFile, boolean isZip)
            throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        if (isZip) {
            processBuilder.command("zip", "-r", outputFile.getAbsolutePath(), ".");
        } else {
            processBuilder.command("jar", "cvf", outputFile.getAbsolutePath(), ".");
        }
        processBuilder.directory(dirFile)
                .redirectErrorStream(true);
        // inheritIO sends the tool's output to the Gradle process's console. waitFor blocks until
        // the archive is complete, so the next archive step sees the finished file.
        Process process = processBuilder.inheritIO().start();
        int result = process.waitFor();
        logger.info("{} cvf {}, and result is {}", isZip ? "zip" : "jar",
                outputFile, result);
        // A non-zero exit code from zip or jar aborts the build.
        if (result != 0) {
            throw new RuntimeException("command: 压缩命令失败");
        }
    }
}
