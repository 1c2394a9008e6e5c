// Stub server: course material (list, add from an uploaded file or from the user's drive, rename, delete) and the
// user's drive, which lists the files the user has uploaded.
package stubserver

import io.swagger.client.model.CourseMaterialItemInputModel
import io.swagger.client.model.CourseMaterialItemOutputModel
import io.swagger.client.model.UserDriveItemOutputModel
import io.swagger.client.model.UserDriveOutputModel
import org.joda.time.DateTime

class MaterialItem(val model: CourseMaterialItemOutputModel, val course: Course)

val materials = mutableListOf<MaterialItem>()

/** The files each user uploaded, by user id. */
val drives = HashMap<String, MutableList<UserDriveItemOutputModel>>()

/** Keeps a file [user] uploaded, lists it in the user's drive and returns its URL. */
fun StubServer.driveAdd(user: User, part: Part): String {
    val url = store(part)
    val name = part.fileName ?: "file"
    drives.getOrPut(user.id) { mutableListOf() }.add(UserDriveItemOutputModel().id(nextId()).name(name)
        .extention(name.substringAfterLast('.', "unk")).url(url))
    return url
}

fun StubServer.myMaterial(me: User, id: Long?): MaterialItem =
    materials.firstOrNull { it.model.id == id && it.course.owner == me } ?: throw HttpError(404, "The material item was not found.")

fun StubServer.materialRoutes() {
    route("GET", "/api/CourseMaterial/GetMaterialForCourse") { r ->
        val c = course(r.long("courseId"))
        if (c.owner != r.me && r.me !in c.students) throw HttpError(403, "The course is not yours.")
        materials.filter { it.course == c }.map { it.model }
    }
    route("POST", "/api/CourseMaterial/AddMaterialItemForCourse") { r ->
        val m = r.body(CourseMaterialItemInputModel::class.java)
        if (m.title.isNullOrBlank()) throw HttpError(400, "The title is required.")
        val c = myCourse(r.me, m.courseId)
        val item = CourseMaterialItemOutputModel().id(nextId()).title(m.title).extention(m.extension).createdAt(DateTime.now())
        m.userDriveItemId?.let { id ->
            val file = drives[r.me.id]?.firstOrNull { it.id == id } ?: throw HttpError(404, "The drive item was not found.")
            item.extention(file.extention).url(file.url)
        }
        materials.add(0, MaterialItem(item, c))
        item
    }
    route("POST", "/api/CourseMaterial/UploadMaterialFile") { r ->
        val id = r.parts.firstOrNull { it.name == "itemId" }?.text?.trim()?.toLongOrNull()
        myMaterial(r.me, id).model.url = driveAdd(r.me, r.file())
        null
    }
    route("PUT", "/api/CourseMaterial/UpdateMaterialItemForCourse") { r ->
        val m = r.body(CourseMaterialItemInputModel::class.java)
        if (m.title.isNullOrBlank()) throw HttpError(400, "The title is required.")
        myMaterial(r.me, m.itemId).model.title(m.title)
    }
    route("DELETE", "/api/CourseMaterial/DeleteMaterialFile") { r -> materials.remove(myMaterial(r.me, r.long("itemId"))); null }
    route("GET", "/api/UserDrive/GetMyDrive") { r -> UserDriveOutputModel().items(drives[r.me.id] ?: mutableListOf()) }
}
