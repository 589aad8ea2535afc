// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data;

import java.util.List;

public interface IDataset extends List<Object> {
}
