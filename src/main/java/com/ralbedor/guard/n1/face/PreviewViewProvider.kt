/*
 * A view factory that ignores the given context and always returns the same existing PreviewView.
 */
package com.ralbedor.guard.n1.face

import android.content.Context

import androidx.camera.view.PreviewView

class PreviewViewProvider(private val view: PreviewView) : Function1<Context, PreviewView> {
    override fun invoke(ctx: Context): PreviewView {
        return view
    }
}
