// Stub server: the ad service, a plain stand-in serving the banner ads and special ads it holds, with images it serves.
package stubserver

import io.swagger.client.model.AdSearchCrieteria
import io.swagger.client.model.AdSearchResult
import io.swagger.client.model.AdViewModel
import io.swagger.client.model.SpecialAdViewModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

val ads = mutableListOf<AdViewModel>()
/** The special ad shown at each position ("" is the home screens). */
val specialAds = HashMap<String, SpecialAdViewModel>()

/** A banner ad whose image is a solid [rgb] rectangle served by the stub server. */
fun StubServer.newAd(description: String, rgb: Int): AdViewModel =
    AdViewModel().id(nextId()).description(description).mediaUrl(store(Part("image", "ad.png", "image/png", png(rgb))))
        .also { ads.add(it) }

fun StubServer.newSpecialAd(position: String, body: String, rgb: Int): SpecialAdViewModel =
    SpecialAdViewModel().id(nextId()).body(body).mediaUrl(store(Part("image", "special.png", "image/png", png(rgb))))
        .also { specialAds[position] = it }

fun png(rgb: Int): ByteArray {
    val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 64, 32); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

fun StubServer.adRoutes() {
    route("POST", "/api/Ad/SearchAds") { r ->
        val c = r.body(AdSearchCrieteria::class.java)
        val size = c.pageSize ?: ads.size
        val page = c.pageNumber ?: 1
        if (size < 1 || page < 1) throw HttpError(400, "PageSize and PageNumber must be at least 1.")
        AdSearchResult().ads(ads.drop((page - 1) * size).take(size))
    }
    route("GET", "/api/Ad/GetSpecialAd") { r -> specialAds[r.str("position")] }
}
