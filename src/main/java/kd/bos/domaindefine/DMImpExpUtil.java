/*
 * Rebuilds an entity data object from its exported XML. Each child element of the root names a
 * property, and the element's text is passed to DynamicObject.set as that property's value.
 */
package kd.bos.domaindefine;

import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * 领域模型数据的导出 XML：根元素为实体名，每个子元素为一个属性，其文本为属性值
 */
public class DMImpExpUtil {

    public DynamicObject fromExportXml(MainEntityType entityType, String xml) throws DocumentException {
        // The root element's own name is not checked against the entity.
        Element root = new SAXReader().read(new StringReader(xml)).getRootElement();
        DynamicObject data = new DynamicObject(entityType);
        for (Element child : root.elements()) {
            // An unknown element name aborts the whole import with a localized business error that
            // names the entity and the element; the element is not skipped.
            if (!data.containsProperty(child.getName())) {
                throw new KDBizException(ResManager.loadKDString("实体 {0} 没有属性 {1}。", "DMImpExpUtil_0",
                    "bos-business-dao", entityType.getName(), child.getName()));
            }
            data.set(child.getName(), child.getText());
        }
        return data;
    }
}
