/*
 * Post identifier, built from a NanoId or a string and tagged with IdType.POST.
 */
package de.braretix.ai.model

class PostId : AbstractNanoId {
    constructor(id: NanoId) : super(id)
    constructor(id: String) : super(id)

    override fun type() = IdType.POST
}
