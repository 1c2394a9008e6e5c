// Stub server: push registration (device handles and the registrations bound to them); delivery can't be had here.
package stubserver

import io.swagger.client.model.DeviceHandleBindingModel
import io.swagger.client.model.DeviceTokenBindingModel
import java.util.UUID

/** A registration made for a push handle; RegisterDevice binds it to the signed-in user, a token and tags. */
class Device(val handle: String) {
    var user: User? = null
    var token: String? = null
    var tags: List<String> = emptyList()
}

val devices = HashMap<String, Device>()

fun StubServer.pushNotificationRoutes() {
    route("POST", "/api/PushNotification/CreateDeviceHandle") { r ->
        val handle = r.body(DeviceHandleBindingModel::class.java).handle
        if (handle.isNullOrBlank()) throw HttpError(400, "Handle is required")
        UUID.randomUUID().toString().also { devices[it] = Device(handle) }
    }
    route("PUT", "/api/PushNotification/RegisterDevice") { r ->
        val m = r.body(DeviceTokenBindingModel::class.java)
        val device = devices[m.registrationId] ?: throw HttpError(404, "The registration was not found.")
        if (m.token.isNullOrBlank()) throw HttpError(400, "Token is required")
        device.apply { user = r.me; token = m.token; tags = m.tags.orEmpty() }
        m.registrationId
    }
}
