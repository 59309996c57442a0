"""Stand-in for the Python AR parser (run.sh) that the library runs: `ar_parser.py FILE [CONFIG]`
prints FILE's AR JSON (via ast); CONFIG: JSON object module name -> file or package folder."""
import ast, json, os, sys
sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
from ar_json import dump, find, literal, node

conf, here = {}, ""


def resolve(name, level=0):
    parts, base = name.split(".") if name else [], here
    for _ in range(level - 1):
        base = os.path.dirname(base)
    for i in range(0 if level else len(parts), 0, -1):
        if ".".join(parts[:i]) in conf:
            return find(conf[".".join(parts[:i])], parts[i:]) or find(here, parts)
    return find(base, parts)


def assign(kind, t, v, cfg):
    if isinstance(t, (ast.Tuple, ast.List)):
        for e in t.elts:
            assign(kind, e, v, cfg)
    elif isinstance(t, ast.Starred):
        assign(kind, t.value, v, cfg)
    else:  # for a subscript target only the value is kept
        cfg.append(node(kind, t.lineno, t.col_offset, lhs=expr(t), rhs=expr(v))
                   if isinstance(t, (ast.Name, ast.Attribute, ast.arg)) else expr(v))


def body(stmts, t):
    for s in stmts:
        stmt(s, t["cfg"], t["declarations"])
    return t


def stmt(s, cfg, decls):
    ln, col = s.lineno, s.col_offset
    imp = lambda *p: node("IMPORT", ln, col, importedFilepath=resolve(*p))
    bind = lambda name, v: cfg.append(node("ASSIGNMENT", ln, col, rhs=v,
                                           lhs=node("IDENTIFIER", ln, col, name=name)))
    if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
        a = s.args
        pos = a.posonlyargs + a.args
        m = node("METHOD", ln, col, name=s.name, parameters=[p.arg for p in pos + a.kwonlyargs],
                 varargs=a.vararg and a.vararg.arg, kwargs=a.kwarg and a.kwarg.arg, cfg=[], declarations=[])
        for p, d in [*zip(pos[len(pos) - len(a.defaults):], a.defaults), *zip(a.kwonlyargs, a.kw_defaults)]:
            if d:
                assign("DEFAULT_ASSIGNMENT", p, d, m["cfg"])
        decls.append(body(s.body, m))
    elif isinstance(s, ast.ClassDef):
        decls.append(body(s.body, node("CLASS", ln, col, name=s.name, cfg=[], declarations=[],
                                       superClassExpressions=[expr(b) for b in s.bases])))
    elif isinstance(s, ast.Import):
        for a in s.names:  # "import a.b" binds a
            mod = a.name if a.asname else a.name.split(".")[0]
            bind(a.asname or mod, imp(mod))
    elif isinstance(s, ast.ImportFrom):
        for a in s.names:
            if a.name == "*":
                cfg.append(node("IMPORT_ALL", ln, col, importedFilepath=resolve(s.module, s.level)))
                continue
            # A module or package itself, else a member of the module.
            sub = ".".join(filter(None, [s.module, a.name]))
            bind(a.asname or a.name, imp(sub, s.level) if resolve(sub, s.level) else node(
                "MEMBER_EXPRESSION", ln, col, object=imp(s.module, s.level), member=a.name))
    elif isinstance(s, (ast.Assign, ast.AugAssign, ast.AnnAssign)):
        for t in getattr(s, "targets", [getattr(s, "target", None)]):
            if s.value:
                assign("ASSIGNMENT", t, s.value, cfg)
    elif isinstance(s, ast.Expr):
        cfg.append(expr(s.value))
    elif isinstance(s, ast.Return):
        cfg.append(node("RETURN", ln, col, value=s.value and expr(s.value)))
    elif not isinstance(s, ast.Delete):
        if isinstance(s, (ast.For, ast.AsyncFor)):
            assign("ASSIGNMENT", s.target, s.iter, cfg)
            s.target = s.iter = None  # translated: not walked below
        walk(s, cfg, decls)


def walk(n, cfg, decls):
    # Compound statements: their expressions become statements, their bodies are flattened.
    for c in ast.iter_child_nodes(n):
        if isinstance(c, ast.stmt):
            stmt(c, cfg, decls)
        elif isinstance(c, ast.expr):
            cfg.append(expr(c))
        elif isinstance(c, ast.withitem) and c.optional_vars:
            assign("ASSIGNMENT", c.optional_vars, c.context_expr, cfg)
        else:
            walk(c, cfg, decls)


def expr(e):
    ln, col = e.lineno, e.col_offset
    if isinstance(e, (ast.Name, ast.arg)):
        return node("IDENTIFIER", ln, col, name=getattr(e, "id", None) or e.arg)
    if isinstance(e, ast.Attribute):
        return node("MEMBER_EXPRESSION", ln, col, object=expr(e.value), member=e.attr)
    if isinstance(e, ast.Call):
        return node("METHOD_INVOCATION", ln, col, target=expr(e.func),
                    arguments=[expr(x) for x in e.args + [k.value for k in e.keywords]])
    if isinstance(e, ast.Starred):
        return node("UNPACK_ARG", ln, col, value=expr(e.value))
    if isinstance(e, ast.Constant):  # bytes as a string
        v = e.value
        return literal(v.decode("latin-1") if isinstance(v, bytes) else v, ln, col)
    return node("COMPOSITE", ln, col, expressions=[] if isinstance(e, ast.Lambda) else subs(e))


def subs(n):
    return [x for c in ast.iter_child_nodes(n) for x in ([expr(c)] if isinstance(c, ast.expr) else subs(c))]


def main():
    global conf, here
    path = os.path.abspath(sys.argv[1])
    here = os.path.dirname(path)
    try:
        with open(path, "rb") as f:
            tree = ast.parse(f.read(), path)
    except OSError as e:
        sys.stderr.write("%s\n" % e)
        sys.exit(2)
    except (SyntaxError, ValueError) as e:
        sys.exit("SyntaxError: %s (%s, line %s)"
                 % (getattr(e, "msg", e), sys.argv[1], getattr(e, "lineno", 1)))
    try:
        with open(sys.argv[2]) as f:
            conf = json.load(f)
    except (IndexError, OSError, ValueError):
        pass
    conf = conf if isinstance(conf, dict) else {}
    sys.setrecursionlimit(20000)
    f = node("FILE", 1, 0, name=os.path.basename(path), filepath=path, cfg=[], declarations=[])
    dump(body(tree.body, f))


main()
