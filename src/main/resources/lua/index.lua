-- 页面标签处理入口: MustacheTemplateEngine依次调用setMonitor, setPackagePath, htmlparse
local monitor

function setMonitor(m)
	monitor = m
end

-- 标签脚本从lua目录加载
function setPackagePath(path)
	package.path = path .. "/?.lua;" .. package.path
end

-- 返回处理后的页面; 出错时把错误和堆栈交给monitor, 返回nil
function htmlparse(html)
	local ok, result = pcall(tostring, html)
	if not ok then
		monitor:error(tostring(result))
		monitor:trace(debug and debug.traceback() or "")
		return nil
	end
	return result
end
