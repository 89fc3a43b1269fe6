package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's text recognizer, whose Android-only native code can't run on this host:
 * only process, which CreditcardControl calls. It recognizes for real by handing the image, as a
 * PNG, to the tesseract program (Debian's tesseract-ocr) and reads its output: a block for each
 * paragraph, a line for each line. A failure of tesseract fails the task.
 */
public final class TextRecognizer {
    private static final Executor RECOGNITION_EXECUTOR = Executors.newSingleThreadExecutor();

    TextRecognizer() {
    }

    public Task<Text> process(final InputImage image) {
        return Tasks.call(RECOGNITION_EXECUTOR, new Callable<Text>() {
            @Override
            public Text call() throws Exception {
                return recognize(image);
            }
        });
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File png = File.createTempFile("recognize", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String output = readAll(tesseract.getInputStream());
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
            }
            return parse(output);
        } finally {
            png.delete();
        }
    }

    /** Paragraphs are separated by blank lines. */
    private static Text parse(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (String paragraph : output.split("\\n\\s*\\n")) {
            List<Text.Line> lines = new ArrayList<>();
            for (String line : paragraph.split("\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(new Text.Line(line.trim()));
                }
            }
            if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
            }
        }
        return new Text(blocks);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
