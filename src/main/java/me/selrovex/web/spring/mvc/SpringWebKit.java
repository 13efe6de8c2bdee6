/*
 * Copies an uploaded file into a new temp file that keeps the original name's stem and extension.
 * Empty uploads and missing names are rejected. A failed copy deletes the temp file and rethrows
 * as UnknownException.
 */
package me.selrovex.web.spring.mvc;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;

import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.NullValException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.UnknownException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.WrongArgException;

import org.springframework.web.multipart.MultipartFile;

public interface SpringWebKit {

    static File transfer(final MultipartFile uploadFile) {
        if (uploadFile.getSize() == 0) {
            throw new WrongArgException("file`size", 0, ">0");
        }
        final String originalFilename = uploadFile.getOriginalFilename();
        if (originalFilename == null) {
            throw new NullValException("name");
        }
        // For "a.txt", the stem is "a" and the extension "txt", so the prefix becomes "a___" and
        // the file looks like a___<random>.txt.
        final String nameWithoutExtension = FileUtil.mainName(originalFilename);
        final String extension = FileUtil.extName(originalFilename);
        // File.createTempFile requires a prefix of at least 3 characters
        final String prefix = nameWithoutExtension.length() < 3 ? nameWithoutExtension + "___" : nameWithoutExtension;
        final File file;
        try {
            // A name with no extension gives the suffix ".".
            file = File.createTempFile(prefix, "." + extension);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new UnknownException("创建文件失败。", e);
        }
        try {
            // On success the caller owns the file; nothing here deletes it.
            uploadFile.transferTo(file);
            return file;
        } catch (final IOException e) {
            e.printStackTrace();
            // Removes the partly written file before rethrowing; the result of delete is ignored.
            file.delete();
            throw new UnknownException(e);
        }
    }

}
