package com.ralbedor.guard.n1.porter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-kind payload of a household request, serialized polymorphically by its serial name.
 */
@Serializable
sealed interface HouseholdFields {
    /**
     * The request kind (`people` / `vehicles` / `parkings`), or null for [Label].
     */
    val kind: String?

    /** The flat per-kind body as a JSON object. */
    fun body(): JsonObject

    /**
     * A named label; [kind] is null.
     */
    @Serializable
    @SerialName("label")
    data class Label(val label: String) : HouseholdFields {
        /**
         * Label is the only kind-less variant, so code that routes by kind has to handle null
         * here.
         */
        override val kind: String?
            get() = null

        override fun body(): JsonObject =
            buildJsonObject {
                put("label", label)
            }
    }

    /** A parking code, kind `parkings`. */
    @Serializable
    @SerialName("parking")
    data class Parking(val code: String) : HouseholdFields {
        override val kind: String
            get() = "parkings"

        override fun body(): JsonObject =
            buildJsonObject {
                put("code", code)
            }
    }

    /** A person, kind `people`. */
    @Serializable
    @SerialName("person")
    data class Person(
        val fullName: String,
        val docType: DocType,
        val docNumber: String,
        val relation: String? = null,
        val phone: String? = null,
    ) : HouseholdFields {
        override val kind: String
            get() = "people"

        /**
         * Body keys are literal strings, so renaming a property changes the polymorphic serialized
         * form but not this body.
         */
        override fun body(): JsonObject =
            buildJsonObject {
                put("fullName", fullName)
                // Sends the document type's wire value, not its enum constant name.
                put("docType", docType.wire)
                put("docNumber", docNumber)
                // Null optional values are written as JSON null rather than left out, so the body
                // always carries the relation and phone keys.
                put("relation", relation)
                put("phone", phone)
            }
    }

    /** A vehicle, kind `vehicles`. */
    @Serializable
    @SerialName("vehicle")
    data class Vehicle(
        val plate: String,
        val make: String? = null,
        val model: String? = null,
        val color: String? = null,
    ) : HouseholdFields {
        override val kind: String
            get() = "vehicles"

        override fun body(): JsonObject =
            buildJsonObject {
                put("plate", plate)
                // As in Person, a null make, model or color stays in the body as JSON null.
                put("make", make)
                put("model", model)
                put("color", color)
            }
    }

    companion object
}
