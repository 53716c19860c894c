/*
 * Program entry point: main builds an EmsEventMain whose launcher loads the configuration and
 * mapping through a shared InitProvider, then hands both to a new EventManager for a single
 * synchronization pass, logging start and end.
 */
import manager.EventManager

import org.slf4j.LoggerFactory

import provider.InitProvider

import vo.config.ConfigVO
import vo.mapping.MappingVO

class EmsEventMain {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Both are assigned in launcher before use, and reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: ConfigVO
    private lateinit var mapping: MappingVO

    companion object {
        val initProvider = InitProvider()
    }

    fun launcher() {
        logger.info("Zenius EMS Event Module Start")
        this.config = initProvider.getConfiguration()
        this.mapping = initProvider.getMapping()

        EventManager(config, mapping).executeManager()

        logger.info("Zenius EMS Event Module End")
    }
}

fun main(args: Array<String>) {
    EmsEventMain().launcher()
}
