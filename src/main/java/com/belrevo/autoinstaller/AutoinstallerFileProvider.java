package com.belrevo.autoinstaller;

import androidx.core.content.FileProvider;

/**
 * FileProvider untuk share APK dengan installer via konten:// URI.
 *
 * Gunakan autority: <applicationId>.autoinstaller.fileprovider
 * Lihat res/xml/autoinstaller_file_paths.xml
 */
public class AutoinstallerFileProvider extends FileProvider {}
