/*
 * Wraps one GL ES 2 program whose two shaders come from a single raw text resource. init runs
 * beforehand and splits the text at the "// fragment" marker into vertex and fragment sources held
 * in static fields. Each constructor call compiles both shaders, links them and keeps the program
 * id, which uniform, attribute and delete then use.
 */
package mobi.fenririx.mobile.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.R;

/**
 * An OpenGL ES 2 program built from the shaders of R.raw.shader (the vertex shader, then the fragment
 * shader after the line "// fragment"). Build and use it on the GL thread only.
 */
public class Program {
    private static String vertexSource;
    private static String fragmentSource;

    public final int id;

    /** Reads the shaders; called once when the application starts. */
    public static void init(Resources resources) {
        InputStream in = resources.openRawResource(R.raw.shader);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copy(in, out);
            String text = out.toString("UTF-8");
            // The marker stays at the start of the fragment source, where it is a GLSL comment;
            // without the marker indexOf gives -1 and substring throws.
            int split = text.indexOf("// fragment");
            vertexSource = text.substring(0, split);
            fragmentSource = text.substring(split);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            Utils.closeSilently(in);
        }
    }

    /** Compiles and links the shaders; throws when the driver refuses them. */
    public Program() {
        int program = GLES20.glCreateProgram();
        int vertex = 0;
        int fragment = 0;
        try {
            vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
            GLES20.glAttachShader(program, vertex);
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            GLES20.glAttachShader(program, fragment);
        } catch (RuntimeException e) {
            // GL ignores deleting id 0, so this works whether the vertex shader was made or not; a
            // shader that failed to compile was already deleted in compile.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteProgram(program);
            throw e;
        }
        GLES20.glLinkProgram(program);
        // Once linked, the shaders are no longer needed on their own; GL frees them when the
        // program is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String message = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("program not linked: " + message);
        }
        id = program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String message = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("shader not compiled: " + message);
        }
        return shader;
    }

    /**
     * Gives -1 for a name the linked program lacks, and GL ignores uniform calls at location -1.
     */
    public int uniform(String name) {
        return GLES20.glGetUniformLocation(id, name);
    }

    public int attribute(String name) {
        return GLES20.glGetAttribLocation(id, name);
    }

    public void delete() {
        GLES20.glDeleteProgram(id);
    }
}
