package com.ralbedor.guard.n1.scan

/** The phone's NFC reader: none, switched off, or on. */
enum class NfcRadio { Missing, Off, On }
