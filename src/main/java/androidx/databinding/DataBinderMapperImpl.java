package androidx.databinding;

/**
 * The mapper the data-binding compiler generates for an app: DataBindingUtil loads it and it asks
 * the app's mapper (and, through it, the libraries' mappers) for each layout's binding.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.bravonex.app.ViewBinderMapper());
    }
}
