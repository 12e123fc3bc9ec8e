// Stand-in for the scan result of me.dm7.barcodescanner:zbar (see ZBarScannerView.kt): the decoded text.
package me.dm7.barcodescanner.zbar

class Result {
    var contents: String? = null
}
