// Stand-in for the framework's class generator (com.calvodex.ads.fw.common.util.ClassGenerator): compiles a ClassTemplate at run time and loads it.
package com.calvodex.ads.fw.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the template's source with the JDK compiler (javax.tools) in memory, against the
 * class path of the running program, and defines the class in a new class loader whose parent
 * loaded the template (so the generated code sees the program's classes). With
 * setWriteToFile(true) the class file is also written to the template's class file location.
 * A source that does not compile gives null (the diagnostics are logged).
 */
public class ClassGenerator {

    private static final Logger LOGGER = Logger.getLogger(ClassGenerator.class.getName());
    private static final ClassGenerator INSTANCE = new ClassGenerator();

    public static ClassGenerator getInstance() {
        return INSTANCE;
    }

    public Class generateClass(ClassTemplate template) {
        String className = template.getClassName();
        String source = template.getSource();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            LOGGER.log(Level.WARNING, "No Java compiler in this runtime: class {0} not generated", className);
            return null;
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        try (ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return classFiles.computeIfAbsent(name, n -> new ByteArrayOutputStream());
                    }
                };
            }
        }) {
            JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            };
            List<String> options = List.of("-classpath", classPath(template), "-proc:none", "-nowarn");
            if (!compiler.getTask(null, fileManager, diagnostics, options, null, List.of(unit)).call()) {
                LOGGER.log(Level.WARNING, "Class {0} does not compile: {1}\n{2}", new Object[]{className, diagnostics.getDiagnostics(), source});
                return null;
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to compile class " + className, e);
            return null;
        }
        Map<String, byte[]> bytes = new HashMap<>();
        classFiles.forEach((name, out) -> bytes.put(name, out.toByteArray()));
        if (template.isWriteToFile()) {
            write(template, bytes);
        }
        ClassLoader parent = template.getClass().getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] code = bytes.get(name);
                if (code == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, code, 0, code.length);
            }
        };
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.WARNING, "Generated class " + className + " not found", e);
            return null;
        }
    }

    private static void write(ClassTemplate template, Map<String, byte[]> bytes) {
        for (Map.Entry<String, byte[]> entry : bytes.entrySet()) {
            File file = new File(template.getClassFileLocation(), entry.getKey().replace('.', File.separatorChar) + ".class");
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), entry.getValue());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to write " + file, e);
            }
        }
    }

    /** The class path of the program plus where the template's and this class come from. */
    private static String classPath(ClassTemplate template) {
        Set<String> entries = new LinkedHashSet<>(List.of(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        for (Class<?> type : new Class<?>[]{template.getClass(), ClassGenerator.class}) {
            CodeSource code = type.getProtectionDomain().getCodeSource();
            if (code != null) {
                try {
                    entries.add(new File(code.getLocation().toURI()).getPath());
                } catch (Exception notAFile) {
                    LOGGER.log(Level.FINE, "Code source not a file: {0}", code.getLocation());
                }
            }
        }
        entries.remove("");
        return String.join(File.pathSeparator, entries);
    }
}
