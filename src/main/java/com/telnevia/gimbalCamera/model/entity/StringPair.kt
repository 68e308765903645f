/*
 * Mutable pair of strings, both starting out empty.
 */
package com.telnevia.gimbalCamera.model.entity

class StringPair {
    var first = ""
    var second = ""
}
