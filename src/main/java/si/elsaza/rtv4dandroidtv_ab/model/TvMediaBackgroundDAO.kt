/*
 * Declares storage operations over TvMediaBackground values; insert takes any number of items at
 * once.
 */
package si.elsaza.rtv4dandroidtv_ab.model

interface TvMediaBackgroundDAO {

    fun insert(vararg item: TvMediaBackground)

    fun update(item: TvMediaBackground)

    fun delete(item: TvMediaBackground)

    fun findAll() : List<TvMediaBackground>

    fun truncate()

}
