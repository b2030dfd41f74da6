package com.velvovik.internal.content

/** A per-format slot; MainAdAdapter only holds an array of them. */
class FormatSlot
