/*
 * Maps one goods-table row of an XML document to a Kotlin object through the Simple XML library.
 * Attributes become string properties, and the optional nested marks element becomes a child
 * object.
 */
package com.garterex.marking.data

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Строка_ТЧ_Товаров",strict = false)
data class СтрокаТоваров @JvmOverloads constructor(
    @field:Attribute(name = "НомерСтроки",required = false) var номерСтроки: String = "",
    @field:Attribute(name = "ID_Номенклатуры",required = false)  var idНоменклатуры: String = "",
    @field:Attribute(name = "Код_Номенклатуры",required = false)  var кодНоменклатуры: String = "",
    @field:Attribute(name = "Маркированная_Продукция",required = false)  var маркированнаяПродукция: String = "",
    @field:Attribute(name = "GTIN",required = false)  var gtin: String = "",
    @field:Attribute(name = "Наименование_Номенклатуры",required = false)  var наименованиеНоменклатуры: String = "",
    @field:Attribute(name = "ЕдиницаИзмерения",required = false)  var единицаИзмерения: String = "",
    @field:Attribute(name = "Коэффициент",required = false)  var коэффициент: String = "",
    @field:Attribute(name = "Количество",required = false)  var количество: String = "",
    @field:Attribute(name = "Количество_Штук",required = false)  var количествоШтук: String = "",
    @field:Element(name ="Марки_Номенклатуры",required = false)  var маркиНоменклатуры: МаркиНоменклатуры? = null
)
{
    /**
     * Prints every property; the nested marks print through their own toString, or as null when
     * the element was absent.
     */
    override fun toString(): String {
        return "СтрокаТоваров(номерСтроки=$номерСтроки, idНоменклатуры=$idНоменклатуры, кодНоменклатуры=$кодНоменклатуры, маркированнаяПродукция=$маркированнаяПродукция, gtin=$gtin, наименованиеНоменклатуры=$наименованиеНоменклатуры, единицаИзмерения=$единицаИзмерения, коэффициент=$коэффициент, количество=$количество, количествоШтук=$количествоШтук, маркиНоменклатуры=$маркиНоменклатуры)"
    }
}
