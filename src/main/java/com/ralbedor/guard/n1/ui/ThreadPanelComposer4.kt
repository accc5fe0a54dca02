/*
 * Builds the bodies of three bottom sheets as composable lambdas, with the integer classId
 * choosing the message-attachment menu, the duty drawer or the per-message action list. Each
 * constructor fills the same ten generic fields with its own arguments, and invoke casts them back
 * to the types its branch needs. Every button's click handler is kept in the composer's remembered
 * slots and rebuilt only when the captured objects change. Almost every handler first closes the
 * sheet, either by clearing a shared MutableState flag or by calling onDismiss, and then runs its
 * action.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.Reactions
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadSummaryUi
import com.ralbedor.guard.n1.ui.simple.BigAction

// Sheet bodies rendered inside a column scope; classId selects which one:
// 0) the thread attachment choices (camera, gallery, document, location, voice note),
// 1) the duty drawer (Ronda, Reportar, Mensajes, dispatch inbox, tasks),
// 2) the actions for a single message (reactions, reply, edit, forward, copy, delete).
class ThreadPanelComposer4 private constructor(val classId: Int, val context: Any?, val permission: Any?, val gallery: Any?, val documentPicker: Any?, val actions: Any?, val ref: Any?, val microphone: Any?, val photoChoice: Any?, val cameraOpen: Any?, val recording: Any?) : Function3<Any?, Any?, Any?, Any?> {
  /**
   * Called by Compose with the column scope, the composer and the change flags; p1 is never read.
   * When the flags report no changed input and the composer allows skipping, the branch skips to
   * the end of its group and emits nothing new.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
    // The fields mean different things in each branch: for example, photoChoice holds the
    // choice-sheet flag in branch 0, the drawer-open flag in branch 1 and the delete-for-everyone
    // callback in branch 2. The constructors below give the mapping.
    when (classId) {
      0 -> {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        }
        else {
          val cameraModifier = Modifier.fillMaxWidth(1F).testTag("thread-camera-choice")
          composer.startReplaceGroup(-1224400529)
          val context = this.context as Context
          val permission = this.permission as ManagedActivityResultLauncher<String, *>
          // Each handler follows the same remember pattern: compare the captured objects with the
          // last composition, reuse the stored lambda if nothing changed, otherwise build a new
          // one and store it. Composer.Empty marks the first composition, when nothing is stored
          // yet.
          var invalid = composer.changedInstance(context) or composer.changedInstance(permission)
          var value = composer.rememberedValue()
          val photoChoice = this.photoChoice as MutableState<Boolean>
          if (invalid || value === Composer.Empty) {
            val cameraOpen = this.cameraOpen as MutableState<Boolean>
            // Closes the choice sheet and then opens the camera only if CAMERA is already granted;
            // otherwise it asks for the permission through the launcher, so a second tap is needed
            // after granting.
            val onClick: () -> Unit = {
              photoChoice.value = false
              if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraOpen.value = true
              } else {
                permission.launch(Manifest.permission.CAMERA)
              }
            }
            composer.updateRememberedValue(onClick)
            value = onClick
          }
          val onCameraClick = value as () -> Unit
          composer.endReplaceGroup()
          PrimaryButton("Cámara", true, onCameraClick, cameraModifier, false, R.drawable.ic_photo_camera, composer, 3126, 16)
          val galleryModifier = Modifier.fillMaxWidth(1F).testTag("thread-gallery")
          composer.startReplaceGroup(-1633490746)
          val gallery = this.gallery as ManagedActivityResultLauncher<String, *>
          invalid = composer.changedInstance(gallery)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              photoChoice.value = false
              gallery.launch("image/*")
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onGalleryClick = value as () -> Unit
          composer.endReplaceGroup()
          PrimaryButton("Galería", true, onGalleryClick, galleryModifier, false, R.drawable.ic_image, composer, 3126, 16)
          val documentModifier = Modifier.fillMaxWidth(1F).testTag("thread-document-choice")
          composer.startReplaceGroup(-1633490746)
          val documentPicker = this.documentPicker as ManagedActivityResultLauncher<String, *>
          invalid = composer.changedInstance(documentPicker)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              photoChoice.value = false
              documentPicker.launch("*/*")
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onDocumentClick = value as () -> Unit
          composer.endReplaceGroup()
          PrimaryButton("Documento", true, onDocumentClick, documentModifier, false, R.drawable.ic_description, composer, 3126, 16)
          val locationModifier = Modifier.fillMaxWidth(1F).testTag("thread-location-choice")
          composer.startReplaceGroup(-1746271574)
          // Location hands the current thread reference to ThreadActions.onLocationTap after
          // closing the sheet; no permission is checked here.
          val actions = this.actions as ThreadActions
          val ref = this.ref as ThreadRef
          invalid = composer.changedInstance(actions) or composer.changedInstance(ref)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              photoChoice.value = false
              actions.onLocationTap(ref)
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onLocationClick = value as () -> Unit
          composer.endReplaceGroup()
          PrimaryButton("Ubicación", true, onLocationClick, locationModifier, false, R.drawable.ic_my_location, composer, 3126, 16)
          val voiceModifier = Modifier.fillMaxWidth(1F).testTag("thread-voice-choice")
          composer.startReplaceGroup(-1224400529)
          // Same flow as the camera choice but with RECORD_AUDIO, and success sets the recording
          // flag instead of opening the camera.
          val microphone = this.microphone as ManagedActivityResultLauncher<String, *>
          invalid = composer.changedInstance(context) or composer.changedInstance(microphone)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val recording = this.recording as MutableState<Boolean>
            val onClick: () -> Unit = {
              photoChoice.value = false
              if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                recording.value = true
              } else {
                microphone.launch(Manifest.permission.RECORD_AUDIO)
              }
            }
            composer.updateRememberedValue(onClick)
            value = onClick
          }
          val onVoiceClick = value as () -> Unit
          composer.endReplaceGroup()
          PrimaryButton("Nota de voz", true, onVoiceClick, voiceModifier, false, R.drawable.ic_mic, composer, 3126, 16)
        }
      }
      // Duty drawer. Its handlers close the drawer through menuOpen before they act, so each
      // target opens with the drawer already closed.
      1 -> {
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        }
        else {
          composer.startReplaceGroup(-1633490746)
          // menuOpen comes from photoChoice and onRonda comes from context, following the second
          // constructor's argument order.
          val menuOpen = photoChoice as MutableState<Boolean>
          val onRonda = context as Function0<*>
          var invalid = composer.changed(menuOpen) or composer.changed(onRonda)
          var value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              menuOpen.value = false
              onRonda()
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onRondaClick = value as () -> Unit
          composer.endReplaceGroup()
          val dutyState = permission as DutyUiState
          // The Ronda badge text comes from rondaBadge(dutyState), so it changes whenever the duty
          // state changes.
          BigAction("Ronda", R.drawable.ic_route, onRondaClick, Modifier.fillMaxWidth(1F), null, false, rondaBadge(dutyState), false, 0.dp, 0, composer, 199686, 1936)
          composer.startReplaceGroup(-1633490746)
          // Reportar calls onReport with null, which starts a report with no preset argument.
          val onReport = gallery as Function1<Any?, *>
          invalid = composer.changed(menuOpen) or composer.changed(onReport)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              menuOpen.value = false
              onReport(null)
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onReportClick = value as () -> Unit
          composer.endReplaceGroup()
          BigAction("Reportar", R.drawable.ic_photo_camera, onReportClick, Modifier.fillMaxWidth(1F), null, false, null, false, 0.dp, 0, composer, 199686, 2000)
          composer.startReplaceGroup(-1633490746)
          // Mensajes does not navigate; it only flips the messagesOpen flag to true after closing
          // the drawer.
          val messagesOpen = cameraOpen as MutableState<Boolean>
          invalid = composer.changed(menuOpen) or composer.changed(messagesOpen)
          value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              menuOpen.value = false
              messagesOpen.value = true
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onMessagesClick = value as () -> Unit
          composer.endReplaceGroup()
          val messagesModifier = Modifier.fillMaxWidth(1F)
          // Badge counts unread messages of the central thread plus every unit thread.
          val threadsState = documentPicker as ThreadsUiState
          // Example: central unread 2 and units with 3 and 0 give a total of 5 and the badge "5";
          // with every count at 0, takeIf returns null and no badge is shown.
          val centralUnread = threadsState.central.unread
          var unitsUnread = 0
          for (unit: ThreadSummaryUi in threadsState.units) {
            unitsUnread += unit.unread
          }
          val totalUnread = unitsUnread + centralUnread
          BigAction("Mensajes", R.drawable.ic_chat, onMessagesClick, messagesModifier, null, false, totalUnread.takeIf { it > 0 }?.toString(), false, 0.dp, 0, composer, 199686, 1936)
          composer.startReplaceGroup(45975944)
          val dispatchInvites = microphone as ArrayList<*>
          // The dispatch inbox appears only when invites are pending or the inbox is marked stale,
          // so an empty but stale inbox still shows, presumably for a reload, and its error
          // message is passed along.
          if (dispatchInvites.isNotEmpty() || dutyState.dispatchInboxStale) {
            val loadError = dutyState.errorMessage
            DispatchInbox(dispatchInvites, dutyState.busy, actions as Function2<Any?, Any?, Unit>, dutyState.dispatchInboxStale, ref as Function3<Any?, Any?, Any?, Unit>, loadError, composer, 0)
          }
          composer.endReplaceGroup()
          // The tasks card is always drawn, after the optional inbox, and gets the task-action
          // callback from the recording field.
          TasksCard(dutyState, recording as Function1<Any?, Unit>, composer, 0)
        }
      }
      else -> {
        // Message action sheet for one MessageUi; each action runs its callback and then onDismiss
        // so the sheet closes after acting.
        val composer = p2 as Composer
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        }
        else {
          val ui = context as MessageUi
          val bodyLarge = composer.consume(LocalTypography).bodyLarge
          // Shows a preview of the message text, cut to at most three lines, in the theme's
          // bodyLarge style.
          Text(
            text = ui.text,
            maxLines = 3,
            style = bodyLarge,
            composer = composer,
            changed = 0,
            mask0 = 3072,
            mask1 = 57342,
          )
          composer.startReplaceGroup(-137302215)
          val onDismiss = gallery as Function0<*>
          // Reactions, reply, edit, forward and copy exist only for messages that are not deleted;
          // hiding and deleting for everyone stay available either way.
          if (!ui.deleted) {
            val pickerModifier = Modifier.fillMaxWidth(1F)
                      .horizontalScroll(rememberScrollState(composer))
                      .testTag("reaction-picker")
            // Row of reaction chips, laid out by hand on a reusable layout node.
            val measurePolicy = rowMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Top, composer, 6)
            // These values must be read before the node starts, because the node setup below
            // writes them into the layout node.
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(pickerModifier)
            val factory = ComposeUiNode.Constructor
            // A new node is created only while inserting; on recomposition the existing node is
            // reused and only its properties are updated.
            composer.startReusableNode()
            if (composer.inserting) {
              composer.createNode(factory)
            } else {
              composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insertion or when it differs from the
            // remembered one, which avoids an apply on every recomposition.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
              composer.updateRememberedValue(compositeKeyHash)
              composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            // The chips are emitted inside the node, between its setup and endNode, so they become
            // that row's children.
            composer.startReplaceGroup(1886196062)
            for (reaction in Reactions.ALL) {
              val shape = CircleShape
              val myReaction = cameraOpen as String?
              val container = if (reaction == myReaction) {
                composer.startReplaceGroup(-276118066)
                composer.consume(LocalColorScheme).primaryContainer
              } else {
                composer.startReplaceGroup(-276116527)
                composer.consume(LocalColorScheme).surfaceContainerLow
              }
              composer.endReplaceGroup()
              val reactionModifier = Modifier.size(64.dp).testTag("react-" + reaction)
              composer.startReplaceGroup(-1633490746)
              // The semantics block marks the chip as selected for accessibility when it matches
              // myReaction, and it is rebuilt only when the reaction or the current choice
              // changes.
              var invalid = composer.changed(reaction) or composer.changed(myReaction)
              var value = composer.rememberedValue()
              if (invalid || value === Composer.Empty) {
                val properties: SemanticsPropertyReceiver.() -> Unit = {
                  selected = reaction == myReaction
                }
                value = properties
                composer.updateRememberedValue(value)
              }
              val reactionSemantics = value as SemanticsPropertyReceiver.() -> Unit
              composer.endReplaceGroup()
              val semanticModifier = reactionModifier.semantics(false, reactionSemantics)
              composer.startReplaceGroup(-1224400529)
              val onReact = recording as Function1<Any?, *>
              // The click handler depends on four values, so a change to the callback, the
              // reaction, the current choice or the dismiss callback builds a new lambda.
              invalid = composer.changed(onReact) or composer.changed(reaction) or composer.changed(myReaction) or composer.changed(onDismiss)
              value = composer.rememberedValue()
              if (invalid || value === Composer.Empty) {
                // Tapping the reaction already chosen clears it.
                val onClick: () -> Unit = {
                  onReact(if (reaction == myReaction) null else reaction)
                  onDismiss()
                }
                composer.updateRememberedValue(onClick)
                value = onClick
              }
              val onReactionClick = value as () -> Unit
              composer.endReplaceGroup()
              // The chip label is just the reaction string itself, and it is skipped when its
              // flags allow.
              val reactionLabel: (Composer, Int) -> Unit = { labelComposer, labelChanged ->
                if ((labelChanged and 3) == 2 && labelComposer.skipping) {
                  labelComposer.skipToGroupEnd()
                } else {
                  Text(text = reaction, composer = labelComposer, changed = 0)
                }
              }
              // The circular 64dp Surface is the clickable chip; its label lambda is wrapped with
              // rememberComposableLambda so the same instance is kept across recompositions.
              Surface(
                onClick = onReactionClick,
                modifier = semanticModifier,
                shape = shape,
                color = container,
                content = rememberComposableLambda(1875410729, true, reactionLabel, composer),
                composer = composer,
                changed = 0,
                mask1 = 996,
              )
            }
            composer.endReplaceGroup()
            // Closes the layout node opened by startReusableNode; the buttons after it are
            // siblings of the row, not children.
            composer.endNode()
            val replyModifier = Modifier.fillMaxWidth(1F)
            composer.startReplaceGroup(-1633490746)
            val onReply = permission as Function0<*>
            var invalid = composer.changed(onReply) or composer.changed(onDismiss)
            var value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
              // Reply, like every later action, calls its own callback before onDismiss, so the
              // sheet closes only after the action has been started.
              val onClick: () -> Unit = {
                onReply()
                onDismiss()
              }
              value = onClick
              composer.updateRememberedValue(value)
            }
            val onReplyClick = value as () -> Unit
            composer.endReplaceGroup()
            PrimaryButton("Responder", true, onReplyClick, replyModifier, false, R.drawable.ic_reply, composer, 3126, 16)
            composer.startReplaceGroup(-137261424)
            // Editar is offered only when ui.canEdit is true, inside its own group so the slot
            // layout stays stable when that flag flips.
            if (ui.canEdit) {
              composer.startReplaceGroup(-1633490746)
              val onEdit = documentPicker as Function0<*>
              invalid = composer.changed(onEdit) or composer.changed(onDismiss)
              value = composer.rememberedValue()
              if (invalid || value === Composer.Empty) {
                val onClick: () -> Unit = {
                  onEdit()
                  onDismiss()
                }
                value = onClick
                composer.updateRememberedValue(value)
              }
              val onEditClick = value as () -> Unit
              composer.endReplaceGroup()
              SecondaryButton("Editar", true, onEditClick, Modifier.fillMaxWidth(1F).testTag("message-edit"), null, composer, 3126, 16)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1633490746)
            val onForward = microphone as Function0<*>
            invalid = composer.changed(onForward) or composer.changed(onDismiss)
            value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
              val onClick: () -> Unit = {
                onForward()
                onDismiss()
              }
              value = onClick
              composer.updateRememberedValue(value)
            }
            val onForwardClick = value as () -> Unit
            composer.endReplaceGroup()
            SecondaryButton("Reenviar", true, onForwardClick, Modifier.fillMaxWidth(1F).testTag("message-forward"), null, composer, 3126, 16)
            // Copiar is hidden for blank text; when present it puts the full text, not the
            // three-line preview, on the clipboard as an AnnotatedString.
            if (!ui.text.isBlank()) {
              composer.startReplaceGroup(-1746271574)
              val clipboardManager = actions as ClipboardManager
              invalid = composer.changedInstance(clipboardManager) or composer.changedInstance(ui) or composer.changed(onDismiss)
              value = composer.rememberedValue()
              if (invalid || value === Composer.Empty) {
                val onClick: () -> Unit = {
                  clipboardManager.setText(AnnotatedString(ui.text))
                  onDismiss()
                }
                value = onClick
                composer.updateRememberedValue(value)
              }
              val onCopyClick = value as () -> Unit
              composer.endReplaceGroup()
              SecondaryButton("Copiar", true, onCopyClick, Modifier.fillMaxWidth(1F), null, composer, 3126, 16)
            }
          }
          // Closes the group opened before the deleted check, which covers both outcomes of that
          // check.
          composer.endReplaceGroup()
          composer.startReplaceGroup(-1633490746)
          // Borrar para mí is always offered, even for deleted messages.
          val onHideForMe = ref as Function0<*>
          var invalid = composer.changed(onHideForMe) or composer.changed(onDismiss)
          var value = composer.rememberedValue()
          if (invalid || value === Composer.Empty) {
            val onClick: () -> Unit = {
              onHideForMe()
              onDismiss()
            }
            value = onClick
            composer.updateRememberedValue(value)
          }
          val onHideClick = value as () -> Unit
          composer.endReplaceGroup()
          SecondaryButton("Borrar para mí", true, onHideClick, Modifier.fillMaxWidth(1F).testTag("message-hide"), null, composer, 3126, 16)
          if (ui.canDeleteForEveryone) {
            val deleteModifier = Modifier.fillMaxWidth(1F).testTag("message-delete")
            composer.startReplaceGroup(-1633490746)
            val onDeleteEveryone = photoChoice as Function0<*>
            invalid = composer.changed(onDeleteEveryone) or composer.changed(onDismiss)
            value = composer.rememberedValue()
            if (invalid || value === Composer.Empty) {
              val onClick: () -> Unit = {
                onDeleteEveryone()
                onDismiss()
              }
              value = onClick
              composer.updateRememberedValue(value)
            }
            val onDeleteClick = value as () -> Unit
            composer.endReplaceGroup()
            PrimaryButton("Borrar para todos", true, onDeleteClick, deleteModifier, true, null, composer, 27702, 32)
          }
        }
      }
    }
    // The lambda type returns Any?, so Unit is returned after every branch.
    return Unit
  }

  /**
   * Attachment-choice sheet (classId 0): each field keeps the meaning of its own name, with
   * photoChoice as the flag that closes the choice sheet.
   */
  constructor(context: Context, permission: ManagedActivityResultLauncher<*, *>, gallery: ManagedActivityResultLauncher<*, *>, documentPicker: ManagedActivityResultLauncher<*, *>, actions: ThreadActions, ref: ThreadRef, microphone: ManagedActivityResultLauncher<*, *>, photoChoice: MutableState<*>, cameraOpen: MutableState<*>, recording: MutableState<*>) : this(0, context, permission, gallery, documentPicker, actions, ref, microphone, photoChoice, cameraOpen, recording) {
  }

  /**
   * Duty drawer (classId 1): onRonda goes into context, dutyState into permission, onReport into
   * gallery, threadsState into documentPicker, onAccept into actions, onReject into ref,
   * dispatchInvites into microphone, menuOpen into photoChoice, messagesOpen into cameraOpen and
   * onTaskAction into recording.
   */
  constructor(menuOpen: MutableState<*>, onRonda: Function0<*>, dutyState: DutyUiState, onReport: Function1<*, *>, messagesOpen: MutableState<*>, threadsState: ThreadsUiState, dispatchInvites: ArrayList<*>, onAccept: Function2<*, *, *>, onReject: Function3<*, *, *, *>, onTaskAction: Function1<*, *>) : this(1, onRonda, dutyState, onReport, threadsState, onAccept, onReject, dispatchInvites, menuOpen, messagesOpen, onTaskAction) {
  }

  /**
   * Message actions (classId 2): ui goes into context, onReply into permission, onDismiss into
   * gallery, onEdit into documentPicker, clipboardManager into actions, onHideForMe into ref,
   * onForward into microphone, onDeleteEveryone into photoChoice, myReaction into cameraOpen and
   * onReact into recording.
   */
  constructor(ui: MessageUi, onReply: Function0<*>, onDismiss: Function0<*>, onEdit: Function0<*>, onForward: Function0<*>, clipboardManager: ClipboardManager, onHideForMe: Function0<*>, onDeleteEveryone: Function0<*>, myReaction: String?, onReact: Function1<*, *>) : this(2, ui, onReply, onDismiss, onEdit, clipboardManager, onHideForMe, onForward, onDeleteEveryone, myReaction, onReact) {
  }
}
