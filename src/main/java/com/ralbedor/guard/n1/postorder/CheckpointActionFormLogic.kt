/*
 * Seeds a checkpoint form from its checklist with all items unchecked and no photo, then encodes
 * the filled form as JSON keyed by item id, plus an ok flag, the checkpoint id and any photo's
 * hash and capture time.
 */
package com.ralbedor.guard.n1.postorder

import com.ralbedor.guard.n1.patrol.Checkpoint
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object CheckpointActionFormLogic {

    val json = Json { }

    fun encodeAnswersJson(form: CheckpointActionForm): String {
        val obj = buildJsonObject {
            for (item in form.items) {
                // A repeated itemId replaces the earlier entry, so only the last one survives.
                put(
                    item.itemId,
                    buildJsonObject {
                        put("checked", item.checked)
                        put("label", item.label)
                        // Blank or whitespace-only notes leave the note key out entirely.
                        if (item.note.isNotBlank()) {
                            put("note", item.note)
                        }
                        put("required", item.required)
                    },
                )
            }
            // The ok flag is true unless some required item is unchecked, so an empty checklist
            // gives true.
            put(
                "ok",
                JsonPrimitive(
                    form.items.all { item -> !item.required || item.checked },
                ),
            )
            put("checkpointId", form.checkpointId)
            // Without a photo, both evidence keys are absent rather than null.
            form.photo?.let { p ->
                put("evidenceSha256", p.sha256)
                put("capturedTime", p.capturedTimeEpochMs)
            }
        }
        return json.encodeToString(JsonObject.serializer(), obj)
    }

    fun fromCheckpoint(checkpoint: Checkpoint): CheckpointActionForm = CheckpointActionForm(
        checkpointId = checkpoint.id,
        checkpointName = checkpoint.name,
        items = checkpoint.checklist.map { item ->
            ChecklistAnswer(
                itemId = item.id,
                label = item.label,
                required = item.required,
                checked = false,
                note = "",
            )
        },
        photo = null,
    )
}
