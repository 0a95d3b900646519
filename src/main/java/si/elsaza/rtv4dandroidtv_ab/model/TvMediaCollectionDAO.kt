package si.elsaza.rtv4dandroidtv_ab.model

interface TvMediaCollectionDAO {

    /**
     * A row with the same id is replaced.
     */
    fun insert(vararg item: TvMediaCollection)

    fun delete(item: TvMediaCollection)

    fun findAll() : List<TvMediaCollection>

}
