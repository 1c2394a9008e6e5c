// Stub server: each user's activities feed (paged search, unseen only, mark seen), filled by activity() as events arrive.
package stubserver

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.ActivityResultViewModel
import io.swagger.client.model.ResultMetadata

fun StubServer.activityRoutes() {
    route("GET", "/api/Activity/GetActivities") { r -> feed(r.me) }
    route("GET", "/api/Activity/SearchActivities") { r ->
        val size = r.int("pageSize")
        val page = r.int("pageNumber")
        if (size < 1 || page < 1) throw HttpError(400, "pageSize and pageNumber must be at least 1.")
        val items = feed(r.me).filter { r.str("unseenOnly") != "true" || it.isSeen != true }
        ActivityResultViewModel().activities(items.drop((page - 1) * size).take(size)).metadata(ResultMetadata()
            .pageNumber(page).pageSize(size).totalItemCount(items.size).hasNextPage(page * size < items.size))
    }
    route("PUT", "/api/Activity/UpdateSeenActivity") { r ->
        val id = r.long("activityId")
        (feed(r.me).firstOrNull { it.id == id } ?: throw HttpError(404, "The activity was not found.")).isSeen = true
        null
    }
}

private fun StubServer.feed(u: User): List<ActivityOutputModel> = activities[u.id].orEmpty().toList()
