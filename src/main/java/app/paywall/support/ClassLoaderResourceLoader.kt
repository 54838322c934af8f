package app.paywall.support

import net.time4j.base.ResourceLoader
import java.io.InputStream
import java.net.URI
import java.util.ServiceLoader

/**
 * time4j's resource loader through the class loader: its standard one needs the location of its jar,
 * which neither Android nor the test sandbox can tell.
 */
class ClassLoaderResourceLoader : ResourceLoader() {
    override fun locate(moduleName: String, moduleRef: Class<*>, path: String): URI? =
        moduleRef.classLoader?.getResource(path)?.toURI()

    override fun load(uri: URI?, noCache: Boolean): InputStream? = try {
        uri!!.toURL().openConnection().apply { useCaches = !noCache }.getInputStream()
    } catch (e: Exception) {
        null
    }

    override fun <S> services(serviceInterface: Class<S>): Iterable<S> =
        ServiceLoader.load(serviceInterface, serviceInterface.classLoader)
}
