package com.ralbedor.guard.n1.face

import java.io.File
import java.io.FileFilter

/** Filtro dos arquivos de uma conta: nome comeca com o hash do accountId. */
private class AccountFileFilter(
    private val store: FaceAttachmentStore,
    private val accountId: String,
) : FileFilter {
    /**
     * This selects every file of one account, whatever its clientEventId, by the hashed-name
     * prefix.
     */
    override fun accept(f: File): Boolean = f.name.startsWith("${FaceAttachmentStore.hash(accountId)}-")
}
