package app.adapter;

import java.util.Locale;

/**
 * The icon (drawable name) of a file by its name's extension: documents, tables, PDF, images,
 * archives, any other file.
 */
public class FileIcons {

    public static String getIconName(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "doc": case "docx": case "odt": case "rtf": case "txt":
                return "vmg_file_doc";
            case "xls": case "xlsx": case "ods": case "csv":
                return "vmg_file_xls";
            case "pdf":
                return "vmg_file_pdf";
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "vmg_file_img";
            case "zip": case "rar": case "7z": case "gz":
                return "vmg_file_zip";
            default:
                return "vmg_webdav_file";
        }
    }
}
