package com.garterex.marking.data

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

// Модель данных из XML
@Root(name = "Элемент_Номенклатуры", strict = false)
data class ЭлементНоменклатуры @JvmOverloads constructor(
    @field:Attribute(name = "ID_Номенклатуры") var id: String = "",
    @field:Attribute(name = "Наименование_Номенклатуры") var name: String = "",
    @field:Attribute(name = "Код_Номенклатуры") var code: String = "",
    @field:Attribute(name = "ШтрихКод", required = false) var barcode: String = "",
    @field:Attribute(name = "GTIN_Штуки", required = false) var gtinUnit: String = "",
    @field:Attribute(name = "GTIN_Групповой_Упаковки", required = false) var gtinPack: String = "",
    @field:Attribute(name = "Коэффициент_Групповой_Упаковки", required = false) var ratioPack: String = "0",
    @field:Attribute(name = "Маркированная_Продукция", required = false) var isMarked: String = "Нет"
)
