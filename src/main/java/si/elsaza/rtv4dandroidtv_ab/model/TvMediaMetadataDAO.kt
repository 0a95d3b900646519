package si.elsaza.rtv4dandroidtv_ab.model

interface TvMediaMetadataDAO {

    /**
     * A row with the same id is replaced.
     */
    fun insert(vararg item: TvMediaMetadata)

    fun delete(item: TvMediaMetadata)

    fun findAll() : List<TvMediaMetadata>

    fun findByCollection(collectionId: String) : List<TvMediaMetadata>

}
