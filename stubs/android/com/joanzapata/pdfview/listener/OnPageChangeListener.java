// Stand-in for the android-pdfview page listener (library not served by any registry here): told the
// current page and the page count of the loaded file.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
