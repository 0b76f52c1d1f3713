"""Edits AAR resources that Debian's aapt (Android 10) can't read (see src/build/android.sh):
an attribute defined with a format in several places keeps its first definition and becomes a
plain reference in the others, an android: attribute is never redefined, <id name> becomes
<item type="id">, lines naming android:lStar go, and a layout names each id it uses with @+id,
as a later line may define it. Arguments: the res folders, in link order."""
import sys
import xml.etree.ElementTree as ET
from pathlib import Path

defined = set()


def fix_attr(attr):
    name = attr.get("name", "")
    if name.startswith("android:") or name in defined:
        for child in list(attr):
            attr.remove(child)
        attr.attrib.pop("format", None)
    elif attr.get("format") is not None or len(attr):
        defined.add(name)


for res in sys.argv[1:]:
    for path in sorted(Path(res).glob("values*/*.xml")):
        text = "\n".join(l for l in path.read_text(encoding="utf-8").splitlines() if "android:lStar" not in l)
        root = ET.fromstring(text)
        for element in list(root):
            if element.tag == "id":
                element.tag = "item"
                element.set("type", "id")
            elif element.tag == "attr":
                fix_attr(element)
            elif element.tag == "declare-styleable":
                for attr in element.findall("attr"):
                    fix_attr(attr)
        path.write_text(ET.tostring(root, encoding="unicode"), encoding="utf-8")
    for path in Path(res).glob("*/*.xml"):
        if not path.parent.name.startswith("values"):
            path.write_text(path.read_text(encoding="utf-8").replace('"@id/', '"@+id/'), encoding="utf-8")
