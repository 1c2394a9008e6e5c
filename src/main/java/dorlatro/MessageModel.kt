/*
 * Holds one message's fields as mutable nullable properties, each null until a caller sets it.
 */
package dorlatro

import org.joda.time.DateTime

class MessageModel {
    var outline: String?=null
    var content: String? = null
    var messageId: Long? = null
    var senderId: String? = null
    var sentDate: DateTime? = null
    /**
     * Nullable Boolean, so it has three states: null, true or false.
     */
    var isSeen: Boolean? = null
    var isCurrentUser: Boolean? = null
    var sender: String? = null

}
