/*
 * Sends a PDF file to Android's print framework without rendering it. doPrintJob gives
 * PrintManager an adapter. The framework then calls onLayout, which reports one document named
 * after the file, and onWrite, which copies the file's bytes into the printer's descriptor, so the
 * file must already be a PDF.
 */
package io.flutter.plugins.utils

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream

/** Prints a PDF file as it is: one document, whose bytes are copied to the printer. */
class PDFPrintService(private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                          callback: LayoutResultCallback, extras: Bundle?) {
        val info = PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // true marks the layout as changed, so the framework goes on to request a write.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                         callback: WriteResultCallback) {
        FileOutputStream(destination.fileDescriptor).use { file.inputStream().use { input -> input.copyTo(it) } }
        // Reports all pages because the whole file was copied, whatever ranges were asked for.
        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }

    companion object {
        fun doPrintJob(context: Context, file: File) {
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(file.name, PDFPrintService(file), null)
        }
    }
}
